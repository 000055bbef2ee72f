package com.solvalor.cm;

import stubs.WebLibraryJobs;

/** The jobs of 001_cm, through SignedTrigger's capitalised methods. */
public class SignedTriggerTest extends WebLibraryJobs {
    public SignedTriggerTest() {
        super("com.solvalor.cm.SignedTrigger", true, "Acme Software Trigger",
                "[com.solvalor.cm.Trigger] Info: Started Version 3.30 Build 24 of ");
    }
}
