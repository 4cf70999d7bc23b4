/*
 * Gathers usage statistics in memory, stores them as encrypted lines in a cache file, and uploads
 * and empties that file on a schedule. The add methods only put records on a shared static queue.
 * A consumer thread appends each record to the file as one encrypted JSON line below an encrypted
 * timestamp header. A scheduled task reads every record back, sends the general data and card data
 * through DataTransaction, and rewrites the file with a fresh header. inizialize has to run before
 * the first getInstance, because the constructor reads the static settings once. The single-permit
 * semaphore keeps appends from landing between a scheduled read and the reset that follows it.
 */
package it.ralvanex.armpclient.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.armpclient.analytics.data.StatTypes;
import it.ralvanex.armpclient.analytics.dto.CardDataDTO;
import it.ralvanex.armpclient.analytics.dto.GeneralDataDTO;
import it.ralvanex.armpclient.analytics.dto.StatsDataDTO;
import it.ralvanex.armpclient.analytics.restcall.DataTransaction;
import it.ralvanex.armpclient.exception.ArubaLicensingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import secretstoreutils.UserSecretStore;

public class AnalyticsCollector {

  private static final Logger logger = LoggerFactory.getLogger(AnalyticsCollector.class);

  /**
   * The queue has no capacity bound, so offer in the add methods only returns false if
   * Integer.MAX_VALUE records are already waiting.
   */
  private static final LinkedBlockingQueue<StatsDataDTO> dataQueue = new LinkedBlockingQueue<>();

  /**
   * This gives the day-only date (year-month-day, system time zone) stored with each general-data
   * record.
   */
  private static final DateTimeFormatter armpDateFormatter =
          DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
  /**
   * This is the format of the header timestamp that initializeCacheFile writes and
   * runCheckCacheFile parses back.
   */
  private static final DateTimeFormatter cacheFileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private static final String userHomeFileDbPath = System.getProperty("user.home") + File.separator +
          ".stats" + File.separator + "stats.db";

  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * One permit means the file append and the scheduled upload-and-reset never run at the same
   * time.
   */
  private static final Semaphore semaphore = new Semaphore(1);

  private final static int CACHE_STARTUP_EXPIRATION;
  private final static int CACHE_EXPIRATION_PERIOD;

  static {
    int CACHE_STARTUP_EXPIRATION_TMP;
    try {
      CACHE_STARTUP_EXPIRATION_TMP = Integer
              .parseInt(System.getProperty("armp.stats.cache.startup", "86400"));
    } catch (Throwable t) {
      CACHE_STARTUP_EXPIRATION_TMP = 86400;
    }
    CACHE_STARTUP_EXPIRATION = CACHE_STARTUP_EXPIRATION_TMP;

    int CACHE_EXPIRATION_PERIOD_TMP;
    try {
      CACHE_EXPIRATION_PERIOD_TMP = Integer
              .parseInt(System.getProperty("armp.stats.cache.period", "86400"));
    } catch (Throwable t) {
      CACHE_EXPIRATION_PERIOD_TMP = 86400;
    }
    CACHE_EXPIRATION_PERIOD = CACHE_EXPIRATION_PERIOD_TMP;
  }

  private static AnalyticsCollector instance = null;

  private static String cacheFilePath;
  private static String workingDir;
  private static NetworkConfig networkConfig;
  private static String machineId = null;

  private final DataTransaction dataTransaction;

  private static UserSecretStore userSecretStore = null;

  /**
   * This becomes false only when all three secret-store attempts in the constructor fail. After
   * that, every add method returns false without queueing anything.
   */
  private boolean proceedWithAddMethods = true;

  /**
   * Static settings left unset by inizialize get their defaults here: the path under the user
   * home, a new NetworkConfig, and the current directory.
   */
  private AnalyticsCollector() {
    if (cacheFilePath == null || cacheFilePath.equals("")) {
      cacheFilePath = userHomeFileDbPath;
    }
    if (networkConfig == null) {
      networkConfig = new NetworkConfig();
    }
    if ((workingDir == null) || (workingDir.isEmpty())) {
      workingDir = System.getProperty("user.dir");
    }

    // If inizialize was given a storeName, the store already exists and this fallback chain is
    // skipped. Otherwise the attempts run in order: the default store, then the "armp" store, then
    // the "armp" store again after its key file is deleted.
    if (userSecretStore == null) {
      try {
        userSecretStore = new UserSecretStore();
      }
      catch (IOException e) {
        // Try to reinitialize secret store
        try {
          logger.error("Cannot create and initialize default Secret Store: " + e.getMessage(), e);
          userSecretStore = new UserSecretStore("armp");
          logger.info("Trying to inizialize '_armp' Secret Store...");
        } catch (IOException e1) {
          logger.error("Cannot create and initialize '_armp' Secret Store: " + e1.getMessage(), e1);
          // Try to re-inizialize Secret Store if Armp Secret Store already exists
          try {
            String userHome = System.getProperty("user.home");
            String storeFolder = ".store";
            logger.info("Trying to delete '_armp' Secret Store and recreating...");
            // The return value of delete is not checked, so the retry below runs whether or not
            // the file was removed.
            new File(userHome + File.separator + storeFolder + File.separator + "key_armp").delete();
            logger.info("'_armp' Secret Store deleted");
            userSecretStore = new UserSecretStore("armp");
          } catch (IOException e2) {
            logger.error("Cannot create and initialize Secret Store (2nd time): " + e2.getMessage(), e2);
            proceedWithAddMethods = false;
            logger.info("Giving up creating '_armp' Secret Store");
          }
        }
      }
    }

    // The transport captures workingDir and networkConfig as they are now, so a later inizialize
    // call does not change where data is sent.
    this.dataTransaction = new DataTransaction(workingDir, networkConfig);

    // Cache checking and thread setup run off the caller's thread. Daemon threads do not keep the
    // JVM alive.
    Thread threadCheckCacheFile =
            new Thread(this::runCheckCacheFile, "ThreadCheckCacheFile");
    threadCheckCacheFile.setDaemon(true);
    threadCheckCacheFile.start();
  }

  /**
   * Being synchronized ensures that concurrent first calls build only one instance, and so start
   * only one set of threads.
   */
  public static synchronized AnalyticsCollector getInstance() {
    if (instance == null) {
      instance = new AnalyticsCollector();
    }
    return instance;
  }

  public void runCheckCacheFile() {
    LocalDateTime today = LocalDateTime.now();
    File cacheFile = new File(cacheFilePath);
    // createDirectory creates only the last folder level. If it fails, the error is logged and the
    // method continues.
    if (!cacheFile.getParentFile().exists()) {
      try {
        Files.createDirectory(cacheFile.getParentFile().toPath());
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
    }
    if (!cacheFile.exists()) {
      initializeCacheFile();
    }
    LocalDateTime dateTime = null;
    // The first line is the encrypted header. Any failure here (missing line, bad decryption, bad
    // date) rewrites the file, which also discards its records, and treats now as the header time,
    // so no startup upload happens.
    try (BufferedReader reader =
                 new BufferedReader(new FileReader(cacheFile))) {
      String currentLine;
      currentLine = reader.readLine();
      String decryptedLine = userSecretStore.Decrypt(currentLine);
      dateTime = LocalDateTime.parse(decryptedLine, cacheFileDateTimeFormatter);
    } catch (Throwable e) {
      logger.error(e.getMessage(), e);
      initializeCacheFile();
      dateTime = LocalDateTime.now();
    }

    // An upload happens when the header is not newer than now minus the startup expiration. With
    // the default 86400, a header written 30 hours ago passes and triggers an upload, but one
    // written 2 hours ago does not.
    if (!today.minus(CACHE_STARTUP_EXPIRATION, ChronoUnit.SECONDS)
            .isBefore(dateTime)) {
      // No permit is needed here, because the writer thread is only started below and the schedule
      // is not yet set. Records added meanwhile wait in the queue.
      try (BufferedReader reader =
                   new BufferedReader(new FileReader(cacheFile))) {
        executeFlow(reader, userSecretStore);
      } catch (IOException e) {
        logger.error("Error decrypting/reading cache file" + e.getMessage(), e);
      }
    }

    Thread threadReadQueue = new Thread(this::writeQueueToCache, "ThreadReadQueue");
    threadReadQueue.setDaemon(true);
    threadReadQueue.start();

    ScheduledExecutorService executorService = Executors
            .newSingleThreadScheduledExecutor(task -> {
              Thread thread = new Thread(task, "ThreadSendCache");
              thread.setDaemon(true);
              return thread;
            });

    // The first run comes one period after start, then one every period. Holding the permit across
    // read and reset stops the writer from appending a record that the reset would then wipe.
    executorService.scheduleAtFixedRate(() -> {
      try {
        semaphore.acquire();
      } catch (InterruptedException e1) {
        logger.error(e1.getMessage(), e1);
      }
      try (BufferedReader reader =
                   new BufferedReader(new FileReader(cacheFile))) {
        executeFlow(reader, userSecretStore);
      } catch (IOException e1) {
        logger.error("Error decrypting/reading cache file in schedule" + e1.getMessage(), e1);
      }
      semaphore.release();
    }, CACHE_EXPIRATION_PERIOD, CACHE_EXPIRATION_PERIOD, TimeUnit.SECONDS);
  }

  private void writeQueueToCache() {
    while (true) {
      StatsDataDTO statsDataDTO = null;
      try {
        // take blocks until a record arrives. The permit is then held for the whole append, so the
        // write cannot interleave with a scheduled upload.
        statsDataDTO = dataQueue.take();
        semaphore.acquire();
      } catch (InterruptedException e) {
        logger.error(e.getMessage(), e);
        continue;
      }
      try (BufferedWriter bufferedWriter =
                   new BufferedWriter(new FileWriter(cacheFilePath, true))) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        objectMapper.writerFor(StatsDataDTO.class)
                .writeValue(byteArray, statsDataDTO);
        // Each record is turned into JSON, encrypted, and written as a single line, which
        // sendCacheToARMP later reads back line by line.
        String dataCripted = userSecretStore.Crypt(byteArray.toString());
        bufferedWriter.write(dataCripted);
        bufferedWriter.newLine();
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
      }
      semaphore.release();
    }
  }

  /**
   * This is a single occurrence, so the count is 1.
   */
  public boolean addGeneralData(StatTypes type) {
    if (proceedWithAddMethods) {
      return addGeneralData(type, 1);
    }
    return false;
  }

  /**
   * The record carries the type's enum name, today's date from armpDateFormatter, and the count.
   * The result is whether the queue accepted it.
   */
  public boolean addGeneralData(StatTypes type, int count) {
    if (proceedWithAddMethods) {
      GeneralDataDTO generalDataDTO = new GeneralDataDTO(type.name(),
              armpDateFormatter.format(LocalDate.now()), count);
      StatsDataDTO statsDataDTO = new StatsDataDTO();
      statsDataDTO.setData(generalDataDTO);
      return dataQueue.offer(statsDataDTO);
    }
    return false;
  }

  public boolean addCardData(String atr, String serial, Date date) {
    if (proceedWithAddMethods) {
      // The machine id is left null here and filled in by sendCacheToARMP when the record is read
      // back from the cache.
      CardDataDTO cardDataDTO = new CardDataDTO(null, atr,
              serial, date);
      StatsDataDTO statsDataDTO = new StatsDataDTO();
      statsDataDTO.setCardData(cardDataDTO);
      return dataQueue.offer(statsDataDTO);
    }
    return false;
  }

  public static void inizialize(String pathCacheFile, String workingDir, NetworkConfig networkConfig,
    String machineId) throws IOException {
     // A null storeName keeps whatever secret store is already set, or lets the constructor pick
     // one.
     inizialize(pathCacheFile, workingDir, networkConfig, machineId, null);
   }

  /**
   * A null or empty pathCacheFile keeps the default path; otherwise it is taken from the current
   * folder when relative, and its parent folder must already exist or IOException is thrown. A
   * non-null storeName replaces the secret store, and a failure there becomes a RuntimeException.
   */
  public static void inizialize(String pathCacheFile, String workingDir, NetworkConfig networkConfig,
                                String machineId, String storeName) throws IOException {
    // These fields are read by the constructor, so they only take effect if set before the first
    // getInstance. machineId, however, is read at every upload.
    AnalyticsCollector.workingDir = workingDir;
    AnalyticsCollector.networkConfig = networkConfig;
    AnalyticsCollector.machineId = machineId;
    if (storeName != null) {
      try {
        userSecretStore = new UserSecretStore(storeName);
      } catch (IOException e) {
        logger.error(e.getMessage(), e);
        throw new RuntimeException("Cannot initialize Secret Store", e);
      }
    }
    if (pathCacheFile != null && !pathCacheFile.equals("")) {
      File cacheFile = new File(pathCacheFile).getAbsoluteFile();
      if (!cacheFile.getParentFile().exists()) {
        throw new IOException("Wrong cache file path: " + pathCacheFile);
      }
      cacheFilePath = cacheFile.getPath();
    }
  }

  private void sendDataToARMP(List<CardDataDTO> cardDataDTOList,
                              List<GeneralDataDTO> generalDataDTOList) throws ArubaLicensingException {
    // Without a machine id nothing is sent. executeFlow still resets the file afterwards.
    if (machineId == null || machineId.equals("")) {
      logger.error("Machine id not passed, exit");
      return;
    }
    if (!cardDataDTOList.isEmpty()) {
      dataTransaction.sendCardData(cardDataDTOList, machineId);
    }
    if (!generalDataDTOList.isEmpty()) {
      dataTransaction.sendGeneralData(generalDataDTOList, machineId);
    }
  }

  /**
   * The reset runs whether or not the upload succeeded, because sendCacheToARMP catches its own
   * errors.
   */
  private void executeFlow(BufferedReader reader, UserSecretStore userSecretStore) {
    sendCacheToARMP(reader, userSecretStore);
    initializeCacheFile();
  }

  private void sendCacheToARMP(BufferedReader reader, UserSecretStore userSecretStore) {
    String currentLine;
    List<GeneralDataDTO> generalDataDTOList = new ArrayList<>();
    List<CardDataDTO> cardDataDTOList = new ArrayList<>();
    try {
      // This skips the header line, leaving only record lines for the loop.
      reader.readLine();
      while ((currentLine = reader.readLine()) != null) {
        String decryptedLine = userSecretStore.Decrypt(currentLine);

        // One record may hold general data, card data, or both, and each present part goes to its
        // own list.
        StatsDataDTO statsDataDTO = objectMapper.readValue(
                decryptedLine, StatsDataDTO.class);

        if (statsDataDTO.getData() != null) {
          generalDataDTOList.add(statsDataDTO.getData());
        }
        if (statsDataDTO.getCardData() != null) {
          CardDataDTO cardDataDTO = statsDataDTO.getCardData();
          cardDataDTO.setMachineId(machineId);
          cardDataDTOList.add(cardDataDTO);
        }
      }
      // Nothing is sent until every line has been parsed. A read, decryption, or JSON error, all
      // of which are IOException, aborts the whole batch.
      this.sendDataToARMP(cardDataDTOList, generalDataDTOList);
    } catch (IOException e) {
      logger.error("Error inserting new line in cache file after emptied it, path: "
              + cacheFilePath + " - error message: " + e.getMessage(), e);
    }
    catch (ArubaLicensingException | RuntimeException e) {
      logger.error("Error sender to add General or Card data, " + e.getMessage(), e);
    }
  }

  private void initializeCacheFile() {
    // Opening with append false truncates the file, so only the new encrypted header remains. This
    // empties the records and restarts the startup-expiration clock.
    try (BufferedWriter bufferedWriter =
                 new BufferedWriter(new FileWriter(cacheFilePath, false))) {
      String todayString = cacheFileDateTimeFormatter
              .format(LocalDateTime.now());
      bufferedWriter.write(userSecretStore.Crypt(todayString));
      bufferedWriter.newLine();
    } catch (IOException e) {
      logger.error("Problem to empty cache file, " + e.getMessage(), e);
    }
  }
}
