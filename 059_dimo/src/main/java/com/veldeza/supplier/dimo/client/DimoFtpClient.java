/*
 * Remote file access for the client: one method per catalog file, each taking a consumer for a
 * local Path, plus a check for a pending dasoft file and two upload methods.
 */
package com.veldeza.supplier.dimo.client;

import java.nio.file.Path;
import java.util.function.Consumer;

public interface DimoFtpClient {

  void getLiscli0f(Consumer<Path> pathConsumer);

  void getTabtip0f(Consumer<Path> pathConsumer);

  void getTabmar0f(Consumer<Path> pathConsumer);

  void getCodbarre(Consumer<Path> pathConsumer);

  void getCaragg0f(Consumer<Path> pathConsumer);

  void getAncarbis(Consumer<Path> pathConsumer);

  boolean dasoftExists();

  void uploadDasoft(Path fileToUpload);

  void uploadFile(String remotePath, Path fileToUpload);
}
