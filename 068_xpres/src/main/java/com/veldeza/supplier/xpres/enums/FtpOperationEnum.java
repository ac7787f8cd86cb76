/*
 * Describes each file exchange over FTP: the remote directory, a filename pattern, an optional
 * end-marker pattern, the file type and whether an environment folder is added. The patterns
 * contain brace-delimited tokens such as {customer} and {YYYYMMDD}; this enum stores them as text
 * and replaces nothing.
 */
package com.veldeza.supplier.xpres.enums;

public enum FtpOperationEnum {

  /**
   * Each XML operation pairs its data file with a .end file built from the same pattern and uses
   * the environment folder.
   */
  loadOrder("Ordini", "O{customer}{YYYYMMDD}{XXXX}.xml", "O{customer}{YYYYMMDD}{XXXX}.end", "xml", true),
  getOrder("ConfermeOrdini", "RO{customer}{YYYYMMDD}{XXXX}.xml", "RO{customer}{YYYYMMDD}{XXXX}.end", "xml", true),
  /**
   * The three CSV operations share the DocumentiVendita directory, differ only in filename suffix
   * and have an empty end pattern.
   */
  salesDocument("DocumentiVendita", "{YYYYMMDDHHmmssSSS}_{customer}_DocumentiVendita_Xpres.csv", "", "csv", false),
  registrationDocument("DocumentiVendita", "{YYYYMMDDHHmmssSSS}_{customer}_Matricole_Xpres.csv", "", "csv", false),
  trackingDocument("DocumentiVendita", "{YYYYMMDDHHmmssSSS}_{customer}_Tracking_Xpres.csv", "", "csv", false);

  private final String directory;
  private final String filenameNomenclature;
  private final String endFileNomenclature;
  private final String fileType;
  private final Boolean addEnvironmentFolder;

  FtpOperationEnum(String directory, String filenameNomenclature, String endFileNomenclature, String fileType, Boolean addEnvironmentFolder) {
    this.directory = directory;
    this.filenameNomenclature = filenameNomenclature;
    this.endFileNomenclature = endFileNomenclature;
    this.fileType = fileType;
    this.addEnvironmentFolder = addEnvironmentFolder;
  }

  public String getDirectory() {
    return directory;
  }

  public String getFilenameNomenclature() {
    return filenameNomenclature;
  }

  public String getEndFileNomenclature() {
    return endFileNomenclature;
  }

  public String getFileType() {
    return fileType;
  }

  public Boolean getAddEnvironmentFolder() {
    return addEnvironmentFolder;
  }
}
