/*
 * Under the docker profile, registers the Docker backup service as the BackupService bean;
 * ConfigLegacy uses the opposite profile condition, so the two never load together.
 */
package com.veldeza.boot;

import com.veldeza.common.backup.BackupService;
import com.veldeza.common.backup.BackupServiceDockerImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("docker")
@Configuration
public class ConfigDocker {

	@Bean
	public BackupService backupServiceDocker() {
		return new BackupServiceDockerImpl();
	}
}
