/*
 * Checks that both service names resolve to the expected plugin classes in a launched activity.
 */
package com.evtelor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppTest {

	@Test
	public void startCreatesBothPlugins() {
		assertTrue(plugin("FileUploader") instanceof FileUploader);
		assertTrue(plugin("LocationService") instanceof LocationService);
	}
}
