package it.ralvanex.armpclient.analytics.dto;

/**
 * One record of the statistics cache: general data or card data.
 */
public class StatsDataDTO {

    private GeneralDataDTO data;
    private CardDataDTO cardData;

    public GeneralDataDTO getData() {
        return data;
    }

    public void setData(GeneralDataDTO data) {
        this.data = data;
    }

    public CardDataDTO getCardData() {
        return cardData;
    }

    public void setCardData(CardDataDTO cardData) {
        this.cardData = cardData;
    }
}
