/*
 * Moves a company's MySQL database and data folder between servers and provides related database,
 * archive and backup-set utilities. Most operations build a single "sh -c" command line with
 * credentials passed through shellEscape, run it with Runtime.exec, log stdout, and treat any
 * stderr line without "Warning" or a non-zero exit code as failure by throwing. moveCompany puts
 * them in order: SSH handshake, database copy and drop, master record update, session
 * invalidation, then folder sync. Before a database command runs, isMySQLAlive makes a TCP probe
 * of the target port, so an unreachable host fails fast with UncheckedIOException.
 */
package com.veldeza.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.session.SessionService;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.company.data.repository.CompanyDataRepositoryRemoteImpl;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static helpers; the only shared state is the logger and the round-robin
 * counter inside HostSelector.
 */
public class Backup {

	private static final Logger logger = LoggerFactory.getLogger(Backup.class.getName());
	
	/**
	 * Each step runs only if the previous one returned normally, so a failure leaves later steps
	 * undone. The source database is dropped inside moveDatabase before the master row is
	 * repointed. Any RuntimeException is logged with both hostnames and rethrown unchanged.
	 */
	public static void moveCompany(SessionService sessionService, Company company, Server sserver, Server dserver, MasterRWBaseDao masterRWBaseDao) {
		logger.info("Start moving company {} from {} to {}", company.getId(), sserver.getHostname(), dserver.getHostname());
		
		// The same schema name is used on source and destination, e.g. company id 42 gives
		// sr_company_42 on both.
		String companyDatabase = "sr_company_"+company.getId();
		
		try {
			// The handshake runs before the database move and the master update, so a handshake
			// failure stops the move before any data has moved.
			try {
				hostsCheckHandShake(sserver.getIp(), dserver.getIp());
			} catch (RuntimeException re) {
				// The original exception is kept as the cause so the SSH stderr text stays in the
				// stack trace.
				throw new RuntimeException("Server "+sserver.getIp()+" cannot handshake with "+dserver.getIp()+": try to check if ssh public key of the first one is installed into second one", re);
			}
			logger.info("Before moving database");
			moveDatabase(sserver.getIp(), sserver.getDb_username(), sserver.getDb_password(), companyDatabase, dserver.getIp(), dserver.getDb_username(), dserver.getDb_password(), companyDatabase);
			logger.info("After moving database");
			logger.info("Before update company.db_sr_company");
			// The master record is repointed only after the copy and the source drop have both
			// succeeded.
			updateCompanyServer(company, dserver, masterRWBaseDao);
			logger.info("After update company.db_sr_company");
			logger.info("Before session invalidation");
			sessionService.invalidateAllSessionsForCompany(company);
			logger.info("After session invalidation");
			logger.info("Before syncCompanyRootFolder");
			// Companies whose setting marks them remote keep their files in the remote repository,
			// so only local companies have a root folder to rsync.
			if (!CompanyDataRepositorySupplier.isRemote(company.getSetting())) {
				syncCompanyRootFolder(company, sserver.getIp(), dserver.getIp());
			}
			logger.info("After syncCompanyRootFolder");
			
		} catch (RuntimeException re) {
			logger.error("Move company {} from {} to {} failed", company.getId(), sserver.getHostname(), dserver.getHostname(), re);
			throw re;
		}
		
		return;
	}
	
	/**
	 * Copies one database to another host in three shell steps: create the target if missing, pipe
	 * mysqldump into the target client, then drop the source. Each step must produce no
	 * non-Warning stderr and exit 0 before the next starts, so the source is dropped only after
	 * the copy has been accepted.
	 */
	public static void moveDatabase(String shost, String _susername, String _spassword, String sdatabase, String dhost, String _dusername, String _dpassword, String ddatabase) {
		// Values are escaped once here and then placed inside single quotes in the shell strings
		// below.
		String spassword = shellEscape(_spassword);
		String susername = shellEscape(_susername);
		String dpassword = shellEscape(_dpassword);
		String dusername = shellEscape(_dusername);

		logger.info("moveDatabase from {}:{} to {}:{}", shost, sdatabase, dhost, ddatabase);
		String s = null;
		String errorTxt = "";
		try {
			//Create the new database
			isMySQLAlive(shost);
			// Port 3306 on both hosts must accept a TCP connection within 10 seconds before any
			// command runs.
			isMySQLAlive(dhost);
			// "if not exists" lets the step succeed when the target schema is already there, so a
			// second attempt after a partial move does not stop here.
			String[] commands = {
					"sh",
					"-c",
					"echo 'create database if not exists "+shellEscape(ddatabase)+"'|"+CommonUtils.getMySqlCommand()+" --connect-timeout=2 -h'"+shellEscape(dhost)+"' -p'"+dpassword+"' -u'"+dusername+"'"
			};
			// The escaped password text is masked, so the logged command and any exception message
			// below carry asterisks instead.
			String safeCommand = String.join(" ", commands).replace(dpassword, "******");
			logger.info("create database on destination command: {}", safeCommand);
			Process runtimeProcess = Runtime.getRuntime().exec(commands);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));
			s = null;
			while ((s = stdInput.readLine()) != null) {
				logger.info("stdOut: {}", s);
			}
			errorTxt = "";
			// Stdout is drained first, then stderr; every stderr line is logged, but only lines
			// without "Warning" count toward errorTxt.
			while ((s = stdError.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt+=s+"\n";
			}
			// An error text makes the step fail even if the process would have exited 0.
			if (!errorTxt.equals(""))
				throw new RuntimeException("Error during "+safeCommand+": "+errorTxt);

			int processComplete = runtimeProcess.waitFor();
			if (processComplete==0) {
				logger.info("create databse on dest server succeded");
			} else {
				throw new RuntimeException("Command "+safeCommand+" failed with return code "+processComplete);
			}

			//Transfer database from source to dest
			String[] commands1 = {
					"sh",
					"-c",
					CommonUtils.getMySqlDumpCommand()+" -h'"+shellEscape(shost)+"' -p'"+spassword+"' -u'"+susername+"' '"+shellEscape(sdatabase)+"' --routines |"+CommonUtils.getMySqlCommand()+" --connect-timeout=2 -h'"+shellEscape(dhost)+"' -p'"+dpassword+"' -u'"+dusername+"' '"+shellEscape(ddatabase)+"'"
			};
			// sh returns the exit status of the last command in a pipe, here the destination
			// client, so a dump-side failure is caught through its stderr lines rather than the
			// return code. --routines makes the dump include stored procedures and functions.
			String safeCommand1 = String.join(" ", commands1).replace(spassword, "******").replace(dpassword, "******");
			logger.info("backup source database to dest database command: {}", safeCommand1);
			Process runtimeProcess1 = Runtime.getRuntime().exec(commands1);
			BufferedReader stdInput1 = new BufferedReader(new InputStreamReader(runtimeProcess1.getInputStream()));
			BufferedReader stdError1 = new BufferedReader(new InputStreamReader(runtimeProcess1.getErrorStream()));
			s = null;
			while ((s = stdInput1.readLine()) != null) {
				logger.info("stdOut: {}", s);
			}
			errorTxt = "";
			while ((s = stdError1.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt+=s+"\n";
			}
			if (!errorTxt.equals(""))
				throw new RuntimeException("Error during "+safeCommand1+": "+errorTxt);

			int processComplete1 = runtimeProcess1.waitFor();
			if (processComplete1==0) {
				logger.info("backup database from source to dest server succeded");
			} else {
				throw new RuntimeException("Command "+safeCommand1+" failed with return code "+processComplete1);
			}
			
			//drop source database
			String[] commands2 = {
					"sh",
					"-c",
					"echo 'drop database "+shellEscape(sdatabase)+"'|"+CommonUtils.getMySqlCommand()+" --connect-timeout=2 -h'"+shellEscape(shost)+"' -p'"+spassword+"' -u'"+susername+"'"
			};
			// This drop has no "if exists", so a missing source schema produces an error on stderr
			// and the method throws.
			String safeCommand2 = String.join(" ", commands2).replace(spassword, "******").replace(dpassword, "******");
			logger.info("drop database from source database command: {}", safeCommand2);
			Process runtimeProcess2 = Runtime.getRuntime().exec(commands2);
			BufferedReader stdInput2 = new BufferedReader(new InputStreamReader(runtimeProcess2.getInputStream()));
			BufferedReader stdError2 = new BufferedReader(new InputStreamReader(runtimeProcess2.getErrorStream()));
			s = null;
			while ((s = stdInput2.readLine()) != null) {
				logger.info("stdOut: {}", s);
			}
			errorTxt = "";
			while ((s = stdError2.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt+=s+"\n";
			}
			if (!errorTxt.equals(""))
				throw new RuntimeException("Error during "+safeCommand2+": "+errorTxt);

			int processComplete2 = runtimeProcess2.waitFor();
			if (processComplete2==0) {
				logger.info("dropped database from source server succeded");
			} else {
				throw new RuntimeException("Command "+safeCommand2+" failed with return code "+processComplete2);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 *
	 * @param company
	 * @param shost source server ip
	 * @param dhost destination server ip
	 * @return
	 */
	@Deprecated
	public static boolean syncCompanyRootFolder(Company company, String shost, String dhost) {
		// Remote companies have nothing to sync and return true straight away.
		if (CompanyDataRepositorySupplier.isRemote(company.getSetting())) {
			return true;
		}
		boolean res = false;
		String s;
		int processComplete;
		// Both paths come from the repository supplier and are used unquoted inside the remote
		// command line.
		String companyRootFolder = CompanyDataRepositorySupplier.getCompanyRootFolderByCompanyId(company.getId());
		String companiesRootFolder = CompanyDataRepositorySupplier.getCompaniesRootFolder();
		try {
			//Rsync company folder to remote server first
			String[] commands = {
					"sh",
					"-c",
					CommonUtils.getSshCommand()+" -o StrictHostKeyChecking=no appuser@"+shost+" 'rsync -avz "+companyRootFolder+" "+dhost+":"+companiesRootFolder+"'"
			};
			// SSH runs as appuser on the source host, and rsync runs there to push the folder to
			// dhost, so the source must be able to reach the destination over SSH, which
			// hostsCheckHandShake verifies.
			logger.info("syncCompanyRootFolderCommand command: {}", String.join(" ", commands));
			Process runtimeProcess = Runtime.getRuntime().exec(commands);
			logger.info("command: {}", String.join(" ", commands));
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));
			s = null;
			while ((s = stdInput.readLine()) != null) {
				logger.info("stdOut: {}", s);
			}
			String errorTxt = "";
			while ((s = stdError.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt+=s+"\n";
			}
			if (!errorTxt.equals(""))
				throw new RuntimeException("Error during "+String.join(" ", commands)+": "+errorTxt);
			// The source folder is removed only when rsync exited 0 and wrote no non-Warning
			// stderr.
			processComplete = runtimeProcess.waitFor();
			if (processComplete==0) {
				String[] commands1 = {
						"sh",
						"-c",
						CommonUtils.getSshCommand()+" -o StrictHostKeyChecking=no appuser@"+shost+" 'rm -Rf "+companyRootFolder+"'"
				};
				logger.info("rm local company folder mcommand: {}", String.join(" ", commands1));
				Process runtimeProcess1 = Runtime.getRuntime().exec(commands1);
				logger.info("command: {}", String.join(" ", commands1));
				BufferedReader stdInput1 = new BufferedReader(new InputStreamReader(runtimeProcess1.getInputStream()));
				BufferedReader stdError1 = new BufferedReader(new InputStreamReader(runtimeProcess1.getErrorStream()));
				s = null;
				while ((s = stdInput1.readLine()) != null) {
					logger.info("stdOut: {}", s);
				}
				errorTxt = "";
				while ((s = stdError1.readLine()) != null) {
					logger.info("stdErr: {}", s);
					if (!s.contains("Warning"))
						errorTxt+=s+"\n";
				}
				if (!errorTxt.equals(""))
					throw new RuntimeException("Error during "+String.join(" ", commands1)+": "+errorTxt);

				int processComplete1 = runtimeProcess1.waitFor();
				if (processComplete1==0) {

				} else {
					throw new RuntimeException("Command "+String.join(" ", commands1)+" failed with return code "+processComplete1);
				}
			} else {
				throw new RuntimeException("Command "+String.join(" ", commands)+" failed with return code "+processComplete);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

		// res is never set on the local path, so a completed sync returns false; failures arrive
		// as exceptions.
		return res;
	}

	/**
	 * Creates the schema if missing, writes the dump text to a temporary file, and feeds it to the
	 * MySQL client on the destination. The dump text is also embedded in the failure messages
	 * below.
	 */
	public static void createCompanyDatabaseFromDump(String dump, String dhost, String dusername, String dpassword, String ddatabase) {
		// Escaped in place, so the masked log text below replaces the escaped form.
		dpassword = shellEscape(dpassword);
		dusername = shellEscape(dusername);
		// Checks only the default port 3306, before any command is started.
		isMySQLAlive(dhost);
		try {
			// The first phase has its own catch blocks, so a failure is reported as a creation
			// error rather than an import error.
			String[] commands = {
					"sh",
					"-c",
					"echo 'create database if not exists "+shellEscape(ddatabase)+"'|"+CommonUtils.getMySqlCommand()+" --connect-timeout=2 -h'"+shellEscape(dhost)+"' -p'"+dpassword+"' -u'"+dusername+"'"
			};
			logger.debug("backupCommand: {}", String.join(" ", commands).replace(dpassword, "******"));
			Process runtimeProcess = Runtime.getRuntime().exec(commands);

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));
			String s = null;
			while ((s = stdInput.readLine()) != null) {
				logger.debug("stdOut: {}", s);
			}
			String errorTxt = "";
			while ((s = stdError.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt+=s+"\n";
			}
			if (!errorTxt.equals(""))
				throw new RuntimeException(errorTxt);

			int processComplete = runtimeProcess.waitFor();
			if (processComplete!=0) {
				throw new RuntimeException("Unable to create database "+ddatabase+" on "+dhost+". process returned: "+processComplete);
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException("Error during creation of database "+ddatabase+" on "+dhost, ioe);
		} catch (InterruptedException e) {
			throw new RuntimeException("Error during creation of database "+ddatabase+" on "+dhost, e);
		}

		File tempFile = null;
		try {
			logger.debug("Starting creation from dump");
			// The dump goes through a temporary file so the shell pipes a file with cat instead of
			// placing the dump text on the command line.
			tempFile = File.createTempFile("prefix-", "-suffix");
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile))) {
				bw.write(dump);
			}

			String dumpFile = tempFile.getAbsolutePath();

			// The file path is escaped and single-quoted in case the temp directory path contains
			// a quote.
			String[] backupCommands = {
					"sh",
					"-c",
					"cat '"+shellEscape(dumpFile)+"'|"+CommonUtils.getMySqlCommand()+" --connect-timeout=2 -h'"+shellEscape(dhost)+"' -p'"+dpassword+"' -u'"+dusername+"' '"+shellEscape(ddatabase)+"'"
			};
			Process runtimeProcess = Runtime.getRuntime().exec(backupCommands);
			int processComplete = runtimeProcess.waitFor();
			logger.debug("backupCommand: {}", String.join(" ", backupCommands).replace(dpassword, "******"));

			String s = null;
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));
			while ((s = stdInput.readLine()) != null) {
				logger.debug("stdOut: {}", s);
			}
			String errorTxt = "";
			while ((s = stdError.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt+=s+"\n";
			}
			if (!errorTxt.equals(""))
				throw new RuntimeException(errorTxt);

			// A non-zero exit is checked only after stderr has been scanned, so an error text
			// takes precedence over the exit code.
			if (processComplete!=0) {
				throw new RuntimeException("Unable to dump "+dump+" to database "+ddatabase+" on "+dhost+". process returned: "+processComplete);
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException("Error during import of dump "+dump+" to database "+ddatabase+" on "+dhost, ioe);
		} catch (InterruptedException e) {
			throw new RuntimeException("Error during import of dump "+dump+" to database "+ddatabase+" on "+dhost, e);
		} finally {
			// Runs on both success and failure, so the temporary copy of the dump is removed
			// whenever it was created.
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}


	/**
	 * Drops the schema with "if exists", so a missing database still counts as success. Returns
	 * true only for exit code 0; non-Warning stderr is thrown as a checked Exception, and exec or
	 * read errors propagate as IOException.
	 */
	public static boolean removeCompanyDatabase(String dhost, String dusername, String dpassword, String ddatabase) throws Exception{
		boolean res = false;
		dpassword = shellEscape(dpassword);
		dusername = shellEscape(dusername);

		String[] commands = {
				"sh",
				"-c",
				"echo 'drop database if exists "+shellEscape(ddatabase)+"'|"+CommonUtils.getMySqlCommand()+" --connect-timeout=2 -h'"+shellEscape(dhost)+"' -p'"+dpassword+"' -u'"+dusername+"'"
		};
		logger.debug("backupCommand: {}", String.join(" ", commands).replace(dpassword, "******"));
		isMySQLAlive(dhost);
		Process runtimeProcess = Runtime.getRuntime().exec(commands);

		BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
		BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));
		String s = null;
		while ((s = stdInput.readLine()) != null) {
			logger.debug("stdOut: {}", s);
		}
		String errorTxt = "";
		while ((s = stdError.readLine()) != null) {
			logger.info("stdErr: {}", s);
			if (!s.contains("Warning"))
				errorTxt+=s+"\n";
		}
		if (!errorTxt.equals("")) {
			throw new Exception(errorTxt);
		}

		int processComplete = runtimeProcess.waitFor();
		if (processComplete==0) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Compare-only form: apply is false, so differences are returned in "output" and nothing is
	 * written to the destination.
	 */
	public static Map<String, String> checkDatabaseIntegrity(String shost, String susername, String spassword, String sdatabase, String dhost, String dusername, String dpassword, String ddatabase) throws Exception {
		return checkDatabaseIntegrity(shost, susername, spassword, sdatabase, dhost, dusername, dpassword, ddatabase, false);
	}
	/**
	 * Cycles through a fixed list of "host:port" entries and parses the chosen one into a Host.
	 */
	public class HostSelector {
		private static final String[] HOSTS = {"master1.db.example:7306", "master2.db.example:7306", "master3.db.example:7306"};
		/**
		 * Shared by all callers; getAndIncrement keeps concurrent calls from receiving the same
		 * counter value.
		 */
		private static final AtomicInteger index = new AtomicInteger(0);

		public static Host next() {
			// Counter 0 picks HOSTS[0] and 3 picks HOSTS[0] again. After the int wraps,
			// -2147483648 % 3 is -2, and Math.abs turns it into index 2.
			String entry = HOSTS[Math.abs(index.getAndIncrement() % HOSTS.length)];
			String[] parts = entry.split(":");
			// Each entry must contain exactly one colon followed by a numeric port; otherwise the
			// split or parse throws.
			return new Host(parts[0], Integer.parseInt(parts[1]));
		}

		/**
		 * Immutable pair of host name and port.
		 */
		public static class Host {
			public final String host;
			public final int port;

			public Host(String host, int port) {
				this.host = host;
				this.port = port;
			}
		}
	}
	/**
	 * The "source" side of the diff is shost, on the same port that isMySQLAlive(String) checks.
	 * When apply is true, the diff output is piped into the
	 * destination client with -f, so failing statements do not stop the rest.
	 */
	public static Map<String, String> checkDatabaseIntegrity(String shost, String _susername, String _spassword, String sdatabase, String dhost, String _dusername, String _dpassword, String ddatabase, Boolean apply) {
		// The map always carries the three keys "output", "errors" and "debug", starting empty and
		// growing line by line.
		Map<String, String> res = new HashMap<String, String> ();
		res.put("output", "");
		res.put("errors", "");
		res.put("debug", "");
		String s = null;
		String spassword = shellEscape(_spassword);
		String susername = shellEscape(_susername);
		String dpassword = shellEscape(_dpassword);
		String dusername = shellEscape(_dusername);

		String applyCommand = "";
		String applyFunctions = "";

		// The source host is probed and diffed on port 3306, while the destination side uses the
		// client defaults.
		HostSelector.Host hostSource = new HostSelector.Host(shost, 3306);

		// With -f the destination client keeps executing after a failing statement, and
		// --batch-apply tells the diff tool to emit statements meant to be piped.
		if (apply)  {
			applyCommand = "|"+CommonUtils.getMySqlCommand()+" --connect-timeout=2 -f -h'"+shellEscape(dhost)+"' -p'"+dpassword+"' -u '"+dusername+"' '"+shellEscape(ddatabase)+"'";
			applyFunctions = " --batch-apply ";
		}

		// Side 1 is the destination and side 2 the source, and the database names follow the same
		// order, so the differences describe what to apply to the destination. --tolerant is
		// passed on every call.
		String[] commands = {
				"sh",
				"-c",
				CommonUtils.getMySqlDiffCommand()+" --tolerant --host1 '"+shellEscape(dhost)+"' --password1 '"+dpassword+"' --user1 '"+dusername+"' --host2 '"+shellEscape(hostSource.host)+"' --port2 "+hostSource.port+" --password2 '"+spassword+"' --user2 '"+susername+"' '"+shellEscape(ddatabase)+"' '"+shellEscape(sdatabase)+"'"+applyFunctions+applyCommand
		};
		try {
			// Failure to build the masked text is only logged, so the diff itself still runs.
			String diffCommandAsString = String.join(" ", commands).replace(dpassword, "**********").replace(spassword, "**********");
			if (logger.isDebugEnabled()) {
				logger.debug("diffCommand: {}", diffCommandAsString);
			}
			res.put("debug", res.get("debug")+"diffCommand: "+diffCommandAsString+"\n");
		} catch (RuntimeException re) {
			logger.error("error during creation of diffCommandAsString", re);
		}
		try {
			logger.debug("Checking if hosts are alive");
			res.put("debug", res.get("debug")+"Checking if hosts are alive\n");
			// Probes the source port explicitly and the destination on 3306; either failure throws
			// before the diff starts.
			isMySQLAlive(hostSource.host, hostSource.port);
			isMySQLAlive(dhost);
			logger.debug("Exec command");
			res.put("debug", res.get("debug")+"Exec command\n");
			Process runtimeProcess = Runtime.getRuntime().exec(commands);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));
			logger.debug("Start to grab command output");
			res.put("debug", res.get("debug")+"Start to grab command output\n");
			// Passwords are masked in every captured line. Lines starting with "#" are kept only
			// in "debug"; other stdout lines go to "output" only in compare mode.
			while ((s = stdInput.readLine()) != null) {
				s = s.replace(dpassword, "*******");
				s = s.replace(spassword, "*******");
				logger.debug("stdOut: {}", s);
				res.put("debug", res.get("debug")+"stdOut: "+s+"\n");
				if (!s.startsWith("#") && !apply)
					res.put("output", res.get("output")+s+"\n");
			}
			logger.debug("Start to grab command errors");
			res.put("debug", res.get("debug")+"Start to grab command errors\n");
			// Only in apply mode, stderr lines starting with "ERROR" are collected in "errors";
			// all lines are still added to "debug".
			while ((s = stdError.readLine()) != null) {
				s = s.replace(dpassword, "*******");
				s = s.replace(spassword, "*******");
				logger.info("stdErr: {}", s);
				res.put("debug", res.get("debug")+"stdErr: "+s+"\n");
				if (apply && s.startsWith("ERROR"))
					res.put("errors", res.get("errors")+s+"\n");
			}

			logger.debug("Waiting for process to complete");
			res.put("debug", res.get("debug")+"Waiting for process to complete\n");
			int processComplete = runtimeProcess.waitFor();
			// A non-zero exit discards the collected map and throws, so callers receive the map
			// only after exit 0.
			if (processComplete != 0) {
				logger.warn("Process terminated with {}. Check previous stdErr log line", processComplete);
				throw new RuntimeException("Unable to execute checkDatabaseIntegrity. External process returned "+processComplete);
			}
			logger.debug("Process completed");
			res.put("debug", res.get("debug")+"Process completed\n");
			return res;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Writes every regular file under path, recursing into all subfolders, into a gzip-compressed
	 * tar at fileName. Empty folders produce no entry because only files are listed. Returns true
	 * on success; I/O failures are rethrown as UncheckedIOException.
	 */
	public static Boolean compressPath(String path, String fileName) throws Exception {
		Boolean res = false;
		File inputDirectoryPath = new File(path);
		File outputFile = new File(fileName);
		try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
				GzipCompressorOutputStream gzipOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
				TarArchiveOutputStream  tarArchiveOutputStream = new TarArchiveOutputStream(gzipOutputStream);) {
			// POSIX big-number mode allows entries larger than the classic 8 GiB tar size field,
			// and GNU long-name mode allows paths over 100 characters.
			tarArchiveOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
			// The regex "^(.*?)" matches every name, and DirectoryFileFilter.DIRECTORY descends
			// into every subfolder.
			List < File > files = new ArrayList < File > (FileUtils.listFiles(inputDirectoryPath, new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY));
			for (int i = 0; i < files.size(); i++) {
				File currentFile = files.get(i);
				// The entry name is the path relative to the compressed folder, so subfolders are
				// kept and files with the same name in different subfolders stay distinct.
				String relativeFilePath = inputDirectoryPath.toPath().relativize(currentFile.toPath()).toString();
				TarArchiveEntry tarEntry = new TarArchiveEntry(currentFile, relativeFilePath);
				// The entry size must equal the bytes written next, or closeArchiveEntry fails.
				tarEntry.setSize(currentFile.length());
				tarArchiveOutputStream.putArchiveEntry(tarEntry);
				// The whole file is read into memory before writing, so one file's size is limited
				// by heap space.
				try (InputStream is = new FileInputStream(currentFile)) {
						tarArchiveOutputStream.write(IOUtils.toByteArray(is));
				}
				tarArchiveOutputStream.closeArchiveEntry();
			}
			tarArchiveOutputStream.close();
			res = true;
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		return res;
	}

	/**
	 * Checks that appuser can log in to shost without a prompt, then that shost can log in to
	 * dhost the same way. BatchMode makes a missing key fail instead of waiting for a password,
	 * and ConnectTimeout bounds each attempt at 5 seconds. Returns normally only when both
	 * commands exit 0 with no non-Warning stderr.
	 */
	public static void hostsCheckHandShake(String shost, String dhost) {
		try {
			//Check hand shake first
			String[] commands = {
					"sh",
					"-c",
					CommonUtils.getSshCommand()+" -o StrictHostKeyChecking=no -o BatchMode=yes -o ConnectTimeout=5 appuser@"+shost+" echo ok"
			};
			Process runtimeProcess = Runtime.getRuntime().exec(commands);
			String s;
			logger.debug("command: {}", String.join(" ", commands));
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));
			s = null;
			while ((s = stdInput.readLine()) != null) {
				logger.debug("stdOut: {}", s);
			}
			String errorTxt = "";
			while ((s = stdError.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt+=s+"\n";
			}
			if (!errorTxt.equals(""))
				throw new RuntimeException("Error during "+String.join(" ", commands)+": "+errorTxt);
			int processComplete = runtimeProcess.waitFor();
			if (processComplete==0) {
				//nothing
			} else {
				throw new RuntimeException("Command "+String.join(" ", commands)+" failed with return code "+processComplete);
			}

			//hand shake from source to destination
			String[] commands1 = {
					"sh",
					"-c",
					CommonUtils.getSshCommand()+" -o StrictHostKeyChecking=no appuser@"+shost+" '"+CommonUtils.getSshCommand()+" -o StrictHostKeyChecking=no -o BatchMode=yes -o ConnectTimeout=5 appuser@"+dhost+" \"echo ok\"'"
			};
			// The inner ssh runs on shost, so this tests the source's own key against dhost, which
			// rsync in syncCompanyRootFolder relies on.
			Process runtimeProcess1 = Runtime.getRuntime().exec(commands1);
			logger.debug("command: {}", String.join(" ", commands1));
			BufferedReader stdInput1 = new BufferedReader(new InputStreamReader(runtimeProcess1.getInputStream()));
			BufferedReader stdError1 = new BufferedReader(new InputStreamReader(runtimeProcess1.getErrorStream()));
			s = null;
			while ((s = stdInput1.readLine()) != null) {
				logger.debug("stdOut: {}", s);
			}
			String errorTxt1 = "";
			while ((s = stdError1.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt1+=s+"\n";
			}
			if (!errorTxt1.equals(""))
				throw new RuntimeException("Error during "+String.join(" ", commands1)+": "+errorTxt1);
			int processComplete1 = runtimeProcess1.waitFor();
			if (processComplete1==0) {
				//nothing
			} else {
				throw new RuntimeException("Command "+String.join(" ", commands1)+" failed with return code "+processComplete1);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Lists the files in the company's "backup" folder in the remote repository, one map per file
	 * with keys "date", "size" (bytes as a decimal string) and "name".
	 */
	public static List<Map<String,String>> backupSets(Company company, CompanyDataRepositoryRemoteImpl companyDataRepository) {
		List<Map<String,String>> ret = new ArrayList<Map<String,String>>();
		CompanyDataFolder backupFolder = companyDataRepository.resolveCompanyDataFolder(CompanyDataRepositorySupplier.getCompanyRootFolderByCompanyId(company.getId()), "backup");
		for (CompanyDataFile dataFile : backupFolder.listFiles()) {
			Map<String,String> file = new HashMap<String,String>();
			// The ISO "T" between date and time is replaced with a space for display.
			file.put("date", dataFile.getLastModifiedAsLocalDateTime().toString().replace("T", " "));
			file.put("size", Long.toString(dataFile.getSize()));
			file.put("name", dataFile.getName());
			ret.add(file);
		}
		return ret;
	}
	
	/**
	 * Deletes the named file from the backup folder if it exists. Returns true whether or not a
	 * file was found.
	 */
	public static boolean deleteBackupSet(Company company, String fileName, CompanyDataRepositoryRemoteImpl companyDataRepository) {
		CompanyDataFolder backupFolder = companyDataRepository.resolveCompanyDataFolder(CompanyDataRepositorySupplier.getCompanyRootFolderByCompanyId(company.getId()), "backup");
		CompanyDataFile backupFile = backupFolder.resolveFile(fileName);
		if (backupFile.exists()) {
			backupFile.delete();
		}
		return true;
	}
	
	/**
	 * Repoints the company row in sr_master at the destination server through the MySQL client,
	 * then uses the DAO to set setting.core.qm.dynamic from the destination server's role. Returns
	 * true only when the client exited 0.
	 */
	@Deprecated
	public static boolean updateCompanyServer(Company company, Server dserver, MasterRWBaseDao masterRWBaseDao) {
		boolean res = false;
		int processComplete = -1;
		// The dbm.mysql.url and dbm.mysql.user properties must be set, or the calls below throw on
		// null.
		String mysqlPass = System.getProperty("dbm.mysql.pass");
		String mysqlHost = System.getProperty("dbm.mysql.url").replaceAll(".*mysql:\\/\\/", "");
		String mysqlUser = System.getProperty("dbm.mysql.user");
		String mysqlPort = "";
		String[] hosts = mysqlHost.replaceAll("\\/.*", "").split(",");
		String[] sParts = hosts[0].split(":");
		mysqlHost = sParts[0];
		// The first host must carry an explicit port, or this index throws.
		mysqlPort = sParts[1];

		mysqlPass = shellEscape(mysqlPass);
		mysqlUser = shellEscape(mysqlUser);

		logger.debug("mysqlPass=*****, mysqlHost="+mysqlHost+", mysqlUser="+mysqlUser+", mysqlPort="+mysqlPort);
		try {

			String[] commands = {
					"sh",
					"-c",
					"echo 'update company set server_sr_company = "+dserver.getId()+" where id = "+company.getId()+"'|"+CommonUtils.getMySqlCommand()+" --connect-timeout=2 -h'"+shellEscape(mysqlHost)+"' -p'"+mysqlPass+"' -u'"+mysqlUser+"' -P'"+shellEscape(mysqlPort)+"' sr_master"
			};
			// Both ids are concatenated straight into the SQL, and the sr_master schema is fixed.
			logger.debug("updateCommand: {}", String.join(" ", commands).replace(mysqlPass, "******"));
			Process runtimeProcess = Runtime.getRuntime().exec(commands);

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(runtimeProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(runtimeProcess.getErrorStream()));
			String s = null;
			while ((s = stdInput.readLine()) != null) {
				logger.debug("stdOut: {}", s);
			}
			String errorTxt = "";
			while ((s = stdError.readLine()) != null) {
				logger.info("stdErr: {}", s);
				if (!s.contains("Warning"))
					errorTxt+=s+"\n";
			}
			if (!errorTxt.equals(""))
				throw new RuntimeException(errorTxt);

			// A non-zero exit only leaves res false, so the settings step below still runs.
			processComplete = runtimeProcess.waitFor();
			if (processComplete==0) {
				res = true;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		
		// Server and company are reloaded through the DAO, so the change is applied to the stored
		// setting rather than the caller's Company object.
		try {
			Server destServer = masterRWBaseDao.getItem(dserver.getId(), Server.class);
			Company companyToUpdate =  masterRWBaseDao.getItem(company.getId(), Company.class);
			// Role sr_company sets dynamic to false and role sr_db sets it to true; with() creates
			// the "core" and "qm" objects if they are absent.
			if (destServer.getRole().equals("sr_company")) {
				ObjectNode setting = companyToUpdate.getSetting();
				setting.with("core").with("qm").put("dynamic", Boolean.FALSE);
				companyToUpdate.setModified(new Date());
				masterRWBaseDao.updateItem(companyToUpdate.getId(), companyToUpdate, Company.class, Arrays.asList("setting","modified"));
			} else if (destServer.getRole().equals("sr_db")) {
				ObjectNode setting = companyToUpdate.getSetting();
				setting.with("core").with("qm").put("dynamic", Boolean.TRUE);
				companyToUpdate.setModified(new Date());
				masterRWBaseDao.updateItem(companyToUpdate, Arrays.asList("setting","modified"));
			} else {
				// Any other role only logs a warning and leaves the setting unchanged.
				logger.warn("destination server not valid {} {}", destServer.getId(), destServer.getRole());
			}
		} catch (Exception e) {
			throw new RuntimeException("unable to set company setting.core.qm.dynamic property", e);
		}
		
		return res;
	}

	/**
	 * Default MySQL port 3306.
	 */
	public static void isMySQLAlive(String ip) {
		isMySQLAlive(ip, 3306);
	}
	/**
	 * Reachability probe: returns normally if a TCP connection opens within 10 seconds, and the
	 * socket is closed right away by try-with-resources. Refusal, timeout or an unknown host
	 * throws UncheckedIOException naming the ip.
	 */
	public static void isMySQLAlive(String ip, int port) {
		try (Socket s = new Socket(); ) {
			s.setReuseAddress(true);
			SocketAddress sa = new InetSocketAddress(ip, port);
			s.connect(sa, 10000);
		} catch (IOException e) {
			throw new UncheckedIOException("error while connecting to "+ip, e);
		}
	}

	/**
	 * Makes a value fit inside a single-quoted sh string by closing the quote, adding an escaped
	 * quote and reopening, e.g. a'b becomes a'\''b.
	 */
	private static String shellEscape(String value) {
		return StringUtils.replace(value, "'", "'\\''");
	}
}
