/*
 * Implements the same remote file contract over SFTP with the sshj library, using the same remote
 * paths as the FTP variant. Each operation opens a new SSH connection to the fixed host, checks it
 * against the known-hosts file, enables compression and authenticates with a password.
 * Try-with-resources closes the connection when the operation ends. Downloads go to a temporary
 * file whose path is passed to the consumer and then deleted. Every failure is rethrown as
 * IllegalStateException.
 */
package com.veldeza.supplier.dimo.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;

import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.LocalDestFile;
import net.schmizz.sshj.xfer.LocalSourceFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimoSFTPClientImpl implements DimoFtpClient {
  private static final Logger logger = LoggerFactory.getLogger(DimoSFTPClientImpl.class);
  private final String host = "ftp.supplier.example";
  private final String username;
  private final String password;

  /**
   * Unlike the FTP variant, credentials go to authPassword as given, without URL decoding.
   */
  public DimoSFTPClientImpl(String username, String password) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(password));

    this.username = username;
    this.password = password;
  }

  /**
   * The SFTP client is not closed separately. It runs on the SSH connection that
   * try-with-resources closes, and any exception from the consumer is wrapped in
   * IllegalStateException.
   */
  private void onFtpConnection(Consumer<SFTPClient> ftpClientConsumer) {
    try (SSHClient sshClient = setupSshj();) {
      SFTPClient sftpClient = sshClient.newSFTPClient();

      ftpClientConsumer.accept(sftpClient);
    } catch (Exception e) {
      throw new IllegalStateException("error from ftp " + host, e);
    }
  }

  private SSHClient setupSshj() throws IOException {
    SSHClient client = new SSHClient();
    // The host key is checked against the entries loaded from the user's known_hosts file, so
    // connect fails for a host that is not listed there.
    client.loadKnownHosts();
    client.connect(host);
    client.useCompression();
    // Authentication comes last because it needs the established, verified connection.
    client.authPassword(username, password);

    return client;
  }

  private void downloadFile(String remoteFile, Consumer<Path> pathConsumer) {
    try (SSHClient sshClient = setupSshj();) {
      SFTPClient sftpClient = sshClient.newSFTPClient();

      Path tmpFile = null;
      try {
        tmpFile = Files.createTempFile("catalog_controller_getCustomMapping_", ".tmp");
        LocalDestFile localDestFile = new FileSystemFile(tmpFile.toFile());
        // get writes the remote file into the temporary file. It throws an IOException on failure
        // rather than returning a flag.
        sftpClient.get(remoteFile, localDestFile);

        // Exceptions from the consumer pass the finally block, which deletes the file, and are
        // then wrapped by the outer catch.
        pathConsumer.accept(tmpFile);
      } catch (IOException e) {
        throw new IllegalStateException("error downloading file " + remoteFile + " from ftp "
            + host, e);
      } finally {
        if (tmpFile != null && tmpFile.toFile().exists()) {
          try {
            tmpFile.toFile().delete();
          } catch (Exception e) {
            logger.warn("unable to delete tmpFile " + tmpFile.toAbsolutePath(), e);
          }
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("error downloading file " + remoteFile + " from ftp "
          + host, e);
    }
  }

  @Override
  public void getAncarbis(Consumer<Path> pathConsumer) {
    downloadFile(getCliTuttiPath("ancarbis"), pathConsumer);
  }

  @Override
  public void getCaragg0f(Consumer<Path> pathConsumer) {
    downloadFile(getCliTuttiPath("caragg0f"), pathConsumer);
  }

  @Override
  public void getCodbarre(Consumer<Path> pathConsumer) {
    downloadFile(getCliTuttiPath("codbarre"), pathConsumer);
  }

  @Override
  public void getTabmar0f(Consumer<Path> pathConsumer) {
    downloadFile(getCliTuttiPath("tabmar0f"), pathConsumer);
  }

  @Override
  public void getTabtip0f(Consumer<Path> pathConsumer) {
    downloadFile(getCliTuttiPath("tabtip0f"), pathConsumer);
  }

  private String getCliTuttiPath(String name) {
    return "/cli_tutti/" + name;
  }

  @Override
  public void getLiscli0f(Consumer<Path> pathConsumer) {
    downloadFile(getCliCustomer("liscli0f"), pathConsumer);
  }

  private String getCliCustomer(String name) {
    return "/" + name;
  }

  @Override
  public boolean dasoftExists() {
    String path = getCliCustomer("dasoft0f");

    AtomicBoolean res = new AtomicBoolean(true);
    onFtpConnection((ftp) -> {
      try {
        // Only a reported size of exactly 0 means no pending file. An IOException during the
        // lookup counts as present, which blocks uploadOrders.
        long dasoftSize = ftp.size(path);
        if (0L == dasoftSize) {
          res.set(false);
          return;
        }

        res.set(true);
      } catch (IOException ioe) {
        logger.warn("error on check if path {} exists for host {}", path, host, ioe);
        res.set(true);
      }
    });

    return res.get();
  }

  @Override
  public void uploadDasoft(Path fileToUpload) {
    String remotePath = getCliCustomer("dasoft0f");

    uploadFile(remotePath, fileToUpload);
  }

  @Override
  public void uploadFile(String remotePath, Path fileToUpload) {

    onFtpConnection((ftp) -> {
      try {
        LocalSourceFile localSourceFile = new FileSystemFile(fileToUpload.toFile());
        // put copies the local file to remotePath. An IOException becomes a RuntimeException here
        // and an IllegalStateException in onFtpConnection.
        ftp.put(localSourceFile, remotePath);
      } catch (IOException e) {
        throw new RuntimeException("Unable to upload file to " + remotePath, e);
      }
    });
  }
}
