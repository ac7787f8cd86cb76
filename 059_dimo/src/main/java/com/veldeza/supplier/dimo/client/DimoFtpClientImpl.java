/*
 * Implements the remote file contract over FTP with Apache Commons Net, using an FTPSClient by
 * default or any FTPClient from the injected supplier. Every operation takes a fresh client,
 * connects to the fixed host, checks the reply code and logs in with URL-decoded credentials. It
 * then switches to binary and passive mode and, whatever happens, logs out and disconnects.
 * Downloads copy the remote file into a temporary file, pass its path to the caller's consumer and
 * delete it afterwards, so that path is valid only during the callback. Failures are rethrown as
 * IllegalStateException.
 */
package com.veldeza.supplier.dimo.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimoFtpClientImpl implements DimoFtpClient {
  private static final Logger logger = LoggerFactory.getLogger(DimoFtpClientImpl.class);

  private final String host = "ftp.supplier.example";
  private final String username;
  private final String password;

  /**
   * Called once per operation, so no FTPClient instance is shared between calls.
   */
  private Supplier<FTPClient> ftpClientSupplier;

  public DimoFtpClientImpl(String username, String password) {
    // FTPSClient is a subclass of FTPClient, so the same code drives it.
    this(username, password, () -> new FTPSClient());
  }

  public DimoFtpClientImpl(String username, String password,
      Supplier<FTPClient> ftpClientSupplier) {
    // Null or empty credentials fail here with IllegalArgumentException instead of at the first
    // login.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(password));
    Preconditions.checkNotNull(ftpClientSupplier);

    this.username = username;
    this.password = password;
    this.ftpClientSupplier = ftpClientSupplier;
  }

  /**
   * Runs the consumer on a logged-in connection. Any exception the consumer throws, unchecked ones
   * included, leaves as an IllegalStateException, because the last catch takes every Exception.
   */
  private void onFtpConnection(Consumer<FTPClient> ftpClientConsumer) {
    FTPClient ftp = ftpClientSupplier.get();

    try {
      ftp.connect(host);

      int reply = ftp.getReplyCode();
      // A connect reply outside the 2xx range means the server refused the session, so login is
      // not attempted.
      if (!FTPReply.isPositiveCompletion(reply)) {
        throw new IllegalStateException("Exception in connecting to FTP Server: " + host);
      }
      // Credentials are treated as URL-encoded: a stored %40 is sent as @, and a + is sent as a
      // space.
      String usernameDecoded =
          URLDecoder.decode(username, StandardCharsets.UTF_8.toString());
      String passwordDecoded =
          URLDecoder.decode(password, StandardCharsets.UTF_8.toString());
      boolean loginOk = ftp.login(usernameDecoded, passwordDecoded);
      if (!loginOk) {
        throw new IllegalStateException(
            "Unable to login to ftp " + host + ". Ftp username[" + username
                + "] or password are incorrect");
      }

      // Binary type keeps file bytes unchanged in transfer. Passive mode makes the client open the
      // data connection to the server.
      ftp.setFileType(FTP.BINARY_FILE_TYPE);
      ftp.enterLocalPassiveMode();

      ftpClientConsumer.accept(ftp);
    } catch (SocketException e) {
      throw new IllegalStateException("error connecting to " + host, e);
    } catch (IOException e) {
      throw new IllegalStateException("error from ftp " + host, e);
    } catch (Exception e) {
      throw new IllegalStateException("error from ftp " + host, e);
    } finally {
      // Logout and disconnect each have their own try, so a failing logout still lets disconnect
      // run and neither masks the exception from the try.
      try {
        ftp.logout();
      } catch (Exception e) {
        logger.warn("error on ftp logout for " + host, e);
      }

      try {
        ftp.disconnect();
      } catch (Exception e) {
        logger.warn("error on ftp disconnect for " + host, e);
      }
    }
  }

  /**
   * Repeats the connect and login steps of onFtpConnection inline, then streams the remote file
   * into a temporary file for the consumer.
   */
  private void downloadFile(String remoteFile, Consumer<Path> pathConsumer) {
    FTPClient ftp = ftpClientSupplier.get();
    try {
      ftp.connect(host);

      int reply = ftp.getReplyCode();
      if (!FTPReply.isPositiveCompletion(reply)) {
        throw new IllegalStateException("Exception in connecting to FTP Server: " + host);
      }
      String usernameDecoded =
          URLDecoder.decode(username, StandardCharsets.UTF_8.toString());
      String passwordDecoded =
          URLDecoder.decode(password, StandardCharsets.UTF_8.toString());
      boolean loginOk = ftp.login(usernameDecoded, passwordDecoded);
      if (!loginOk) {
        throw new IllegalStateException(
            "Unable to login to ftp " + host + ". Ftp username[" + username
                + "] or password are incorrect");
      }

      ftp.setFileType(FTP.BINARY_FILE_TYPE);
      ftp.enterLocalPassiveMode();

      Path tmpFile = null;
      try {
        tmpFile = Files.createTempFile("catalog_controller_getCustomMapping_", ".tmp");
        // The stream is closed before the consumer runs, so the consumer sees the complete
        // downloaded file.
        try (FileOutputStream fos = new FileOutputStream(tmpFile.toFile());) {
          boolean retrieveFileResult = ftp.retrieveFile(remoteFile, fos);
          // retrieveFile returns false when the server refuses the transfer. That case is raised
          // as an error instead of handing the consumer an empty file.
          if (!retrieveFileResult) {
            throw new IllegalStateException("Cannot load " + remoteFile);
          }
        }

        // A RuntimeException from the consumer, such as the one fillList throws, skips the inner
        // catch, passes the inner finally and is wrapped by the outer catch with the remote file
        // name.
        pathConsumer.accept(tmpFile);
      } catch (IOException e) {
        throw new IllegalStateException("error downloading file " + remoteFile + " from ftp "
            + host, e);
      } finally {
        // The temporary file is removed whether the consumer succeeded or failed.
        if (tmpFile != null && tmpFile.toFile().exists()) {
          try {
            tmpFile.toFile().delete();
          } catch (Exception e) {
            logger.warn("unable to delete tmpFile " + tmpFile.toAbsolutePath(), e);
          }
        }
      }
    } catch (SocketException e) {
      throw new IllegalStateException("error connecting to " + host, e);
    } catch (IOException e) {
      throw new IllegalStateException("error downloading file " + remoteFile + " from ftp "
          + host, e);
    } catch (Exception e) {
      throw new IllegalStateException("error downloading file " + remoteFile + " from ftp "
          + host, e);
    } finally {
      try {
        ftp.logout();
      } catch (Exception e) {
        logger.warn("error on ftp logout for " + host, e);
      }

      try {
        ftp.disconnect();
      } catch (Exception e) {
        logger.warn("error on ftp disconnect for " + host, e);
      }
    }
  }

  @Override
  public void getAncarbis(Consumer<Path> pathConsumer) {
    // Catalog files live under /cli_tutti/, for example /cli_tutti/ancarbis.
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
    // Unlike the catalog files, liscli0f sits at the server root: /liscli0f.
    downloadFile(getCliCustomer("liscli0f"), pathConsumer);
  }

  private String getCliCustomer(String name) {
    return "/" + name;
  }

  @Override
  public boolean dasoftExists() {
    String path = getCliCustomer("dasoft0f");

    // The lambda cannot assign a local variable, so the result is passed out through this holder.
    AtomicBoolean res = new AtomicBoolean(true);
    onFtpConnection((ftp) -> {
      try {
        // getSize returns the SIZE reply as text, or null if the server gives no size. Both null
        // and "0" mean no pending file. Any other value, for example "1532", means a file is
        // waiting.
        String dasoftSize = ftp.getSize(path);
        if (dasoftSize == null) {
          res.set(false);
          return;
        }

        if ("0".equals(dasoftSize)) {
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
    // Uploads go to /dasoft0f, the same path that dasoftExists checks.
    String remotePath = getCliCustomer("dasoft0f");

    uploadFile(remotePath, fileToUpload);
  }

  @Override
  public void uploadFile(String remotePath, Path fileToUpload) {

    onFtpConnection((ftp) -> {

      // The input stream is closed by try-with-resources before onFtpConnection logs out.
      try (InputStream is = new FileInputStream(fileToUpload.toFile());) {
        boolean res = ftp.storeFile(remotePath, is);
        // storeFile returns false when the server rejects the transfer. The server's last reply
        // text goes into the message, and onFtpConnection then wraps the exception in
        // IllegalStateException.
        if (!res) {
          throw new RuntimeException(
              "Unable to upload file to " + remotePath + ": storeFile with reply string "
                  + ftp.getReplyString());
        }
      } catch (IOException e) {
        throw new RuntimeException("Unable to upload file to " + remotePath, e);
      }
    });
  }
}
