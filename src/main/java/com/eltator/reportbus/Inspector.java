package com.eltator.reportbus;

import android.app.Application;

/**
 * The report bus's singleton. The SDK's init hands it the game's Application.
 */
public class Inspector {

    private static final Inspector INSPECTOR = new Inspector();

    private Application application;

    public static Inspector getInspector() {
        return INSPECTOR;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
