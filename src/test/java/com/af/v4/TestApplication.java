/*
 * Boot application for the tests; importing RemoteEntityHost serves its endpoints from the same
 * context.
 */
package com.af.v4;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

import remote.host.RemoteEntityHost;

@SpringBootApplication
@Import(RemoteEntityHost.class)
public class TestApplication {
}
