/*
 * Exercises SupplierLauncher through its argument parser and through LaunchtestLauncher, a minimal
 * driver whose origin echoes the username. The tests cover argument order, the "@file" form,
 * output to the temporary directory, SKU handling and the usage message. Tests that run main
 * redirect a JVM-wide setting (java.io.tmpdir or System.out) and restore it in finally, so later
 * tests see the original.
 */
package com.veldeza.supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.supplier.SupplierLauncher.SupplierLauncherArgs;
import com.veldeza.supplier.launchtest.LaunchtestDriver;
import com.veldeza.supplier.launchtest.LaunchtestLauncher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupplierLauncherTest {

	@TempDir
	Path dir;

	@Test
	void readsCommandParamsAndMethodParamsInOrderWithFileArguments() throws Exception {
		// An argument of the form "@" plus a path is replaced by that file's contents.
		Path params = Files.writeString(dir.resolve("credential.json"), "{\"username\":\"mario\"}");

		// Arguments are read in order: method name, then command params, then method params.
		SupplierLauncherArgs args = SupplierLauncher.parseArgs(new String[] { "getOrigin", "@" + params, "{\"page\":2}" });
		assertEquals("getOrigin", args.getMethodToInvoke());
		assertEquals("{\"username\":\"mario\"}", args.getParamsJsonString());
		assertEquals("{\"page\":2}", args.getMethodJsonParams());

		// When the third argument is absent, the method params are null.
		assertNull(SupplierLauncher.parseArgs(new String[] { "getOrigin", "{}" }).getMethodJsonParams());
	}

	@Test
	void getOriginWritesTheOriginToTheTempDirectory() throws Exception {
		String tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", dir.toString());
		try {
			// The output file is created under the temporary directory read at run time, so it
			// lands in the JUnit directory.
			LaunchtestLauncher.main(new String[] { "getOrigin", "{\"username\":\"mario\"}" });
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}

		List<Path> out;
		try (Stream<Path> files = Files.list(dir)) {
			// The output name starts with the driver class name and the method, followed by a
			// varying suffix.
			out = files.filter(p -> p.getFileName().toString().startsWith("LaunchtestDriver_getOrigin_")).collect(Collectors.toList());
		}
		assertEquals(1, out.size());
		assertTrue(Files.readString(out.get(0)).contains("catalog of mario"));
	}

	@Test
	void rowSkuThatOnlyBeginsWithTheCatalogIdIsKept() {
		Order_row or = new Order_row();
		or.setProduct_info("{\"catalog_id\":12}");
		or.setSku("12345");
		// SKU "12345" starts with catalog id 12 yet is returned whole.
		assertEquals("12345", new LaunchtestDriver().getProductSku(or));
	}

	@Test
	void unknownCommandPrintsUsage() throws Exception {
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		PrintStream originalOut = System.out;
		// Autoflush is on so everything printed reaches the buffer before it is read.
		System.setOut(new PrintStream(stdout, true));
		try {
			LaunchtestLauncher.main(new String[] { "noSuchCommand", "{}" });
		} finally {
			System.setOut(originalOut);
		}

		// The captured output is passed as the failure message.
		assertTrue(stdout.toString().contains("usage:"), stdout.toString());
	}
}
