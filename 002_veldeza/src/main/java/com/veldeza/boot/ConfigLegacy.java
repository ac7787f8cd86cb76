/*
 * Registers the legacy backup service as the BackupService bean whenever the docker profile is not
 * active, the opposite of ConfigDocker's condition.
 */
package com.veldeza.boot;

import com.veldeza.common.backup.BackupService;
import com.veldeza.common.backup.BackupServiceLegacyImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("!docker")
@Configuration
public class ConfigLegacy {

	@Bean
	public BackupService backupServiceLegacy() {
		return new BackupServiceLegacyImpl();
	}
}
