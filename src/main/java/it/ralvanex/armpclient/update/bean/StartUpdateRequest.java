package it.ralvanex.armpclient.update.bean;

import java.util.List;

/**
 * Opens an update session for the modules to download.
 */
public class StartUpdateRequest {

    private List<Module> productModuleList;

    public List<Module> getProductModuleList() {
        return productModuleList;
    }

    public void setProductModuleList(List<Module> productModuleList) {
        this.productModuleList = productModuleList;
    }
}
