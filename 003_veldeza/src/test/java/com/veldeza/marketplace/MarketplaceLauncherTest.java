/*
 * Tests the marketplace launcher's command-line entry through a test driver. Arguments are read in
 * order as command, optional async and simulation flags, credential and parameters, and an
 * argument starting with @ stands for the text of the named file. The launcher keeps these values
 * in static fields, so each test resets them first and captures System.out, where main and launch
 * print their answers.
 */
package com.veldeza.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.launchtest.LaunchtestDriver;
import com.veldeza.marketplace.launchtest.LaunchtestLauncher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketplaceLauncherTest {

	/**
	 * A credential bundle as JSON, in which extra_info is itself a JSON string.
	 */
	private static final String CREDENTIAL = "{\"credential\":{\"username\":\"mario\",\"extra_info\":\"{}\"}}";

	@TempDir
	Path dir;

	private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
	private PrintStream originalOut;

	@BeforeEach
	void captureOutput() {
		// Static state outlives a test, so flags and params left by an earlier test are cleared
		// here.
		MarketplaceLauncher.asyncMode = false;
		MarketplaceLauncher.simulationMode = false;
		MarketplaceLauncher.methodJsonParams = null;
		originalOut = System.out;
		System.setOut(new PrintStream(stdout, true));
	}

	@AfterEach
	void restoreOutput() {
		// Restores the console stream; without it, later output would keep going into this test's
		// buffer.
		System.setOut(originalOut);
	}

	@Test
	void getSettingKeysPrintsTheDriverAnswer() throws Exception {
		LaunchtestLauncher.main(new String[] { "getSettingKeys" });

		assertTrue(stdout.toString().contains("launchtest_default"), stdout.toString());
	}

	@Test
	void readsCommandFlagsCredentialAndParamsInOrderFromFiles() throws Exception {
		Path credential = Files.writeString(dir.resolve("credential.json"), CREDENTIAL);
		Path params = Files.writeString(dir.resolve("params.json"), "{\"orderId\":\"42\"}");

		// The driver name comes first, then the command, the two flags, and the credential and
		// params files given with @.
		MarketplaceDriver driver = MarketplaceLauncher.init("Launchtest",
				new String[] { "checkCredential", "async", "simulation", "@" + credential, "@" + params });

		assertTrue(driver instanceof LaunchtestDriver);
		assertEquals("mario", driver.getCredentialBundle().getCredential().getUsername());
		assertEquals("checkCredential", MarketplaceLauncher.methodToInvoke);
		assertTrue(MarketplaceLauncher.asyncMode);
		assertTrue(MarketplaceLauncher.simulationMode);
		assertEquals("{\"orderId\":\"42\"}", MarketplaceLauncher.methodJsonParams);

		// launch must return true and print the checkCredential result, whose text includes true.
		assertTrue(MarketplaceLauncher.launch(driver));
		assertTrue(driver.getAsyncMode());
		assertTrue(stdout.toString().contains("true"), stdout.toString());
	}

	@Test
	void withoutFlagsTheSecondArgumentIsTheCredential() throws Exception {
		// Without flags the credential comes straight after the command, here as inline JSON, and
		// no params are read.
		MarketplaceDriver driver = MarketplaceLauncher.init("Launchtest", new String[] { "checkCredential", CREDENTIAL });

		assertEquals("mario", driver.getCredentialBundle().getCredential().getUsername());
		assertFalse(MarketplaceLauncher.asyncMode);
		assertFalse(MarketplaceLauncher.simulationMode);
		assertNull(MarketplaceLauncher.methodJsonParams);
	}

	@Test
	void uploadProductsPrintsTheListingResults() throws Exception {
		// Two listings are sent; the printed result must list sku B2 and a status of done.
		LaunchtestLauncher.main(new String[] { "uploadProducts", CREDENTIAL,
				"{\"listingBundles\":[{\"listing\":{\"sku\":\"A1\"}},{\"listing\":{\"sku\":\"B2\"}}]}" });

		assertTrue(stdout.toString().contains("\"sku\" : \"B2\""), stdout.toString());
		assertTrue(stdout.toString().contains("\"status\" : \"done\""), stdout.toString());
	}

	@Test
	void unknownCommandPrintsUsage() throws Exception {
		// An unknown command must print the usage text.
		LaunchtestLauncher.main(new String[] { "noSuchCommand", CREDENTIAL });

		assertTrue(stdout.toString().contains("usage:"), stdout.toString());
	}

	@Test
	void apiTypeThatCannotBeStoredLeavesExtraInfoUnmodified() {
		CredentialBundle bundle = new CredentialBundle();
		bundle.setCredential(new Credential());
		// Extra info is a JSON array here, not an object.
		bundle.getCredential().setExtra_info("[]");

		// Setting this api type must leave the array untouched and the modified flag false.
		bundle.setCredentialApitype("SP_API");

		assertEquals("[]", bundle.getCredential().getExtra_info());
		assertFalse(bundle.getCredentialExtraInfoModified());
	}
}
