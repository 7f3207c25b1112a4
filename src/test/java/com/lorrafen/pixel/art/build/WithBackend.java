/*
 * Starts one BackendServer per test class, serving data from stubs/backend relative to the working
 * directory on a free loopback port. Its base URL is set as the system property ebads.backend
 * before any test runs, and the server stops after the class.
 */
package com.lorrafen.pixel.art.build;

import com.lorrafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;

/**
 * Test classes that run the app against the backend replacement extend this: the server runs on a
 * free loopback port and the SDK is pointed at it before it builds its client.
 */
public abstract class WithBackend {

    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = new BackendServer(new File("stubs/backend"));
        System.setProperty("ebads.backend", backend.start(0));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }
}
