package com.solvalor.cm;

import stubs.WebLibraryJobs;

/** The jobs of 003_cm, through Trigger's lowercase methods. */
public class TriggerTest extends WebLibraryJobs {
    public TriggerTest() {
        super("com.solvalor.cm.Trigger", false, "Example Vendor Trigger", "com.solvalor.cm.Trigger: init() Version 3.20 Build 20 of ");
    }
}
