/*
 * Exchanges order files with a supplier over FTP. It writes each order as an XML document into the
 * remote ord directory, later fetches the matching .out confirmation and the shipment files in the
 * eva directory, and updates order head and row statuses from them. init opens one FTPClient held
 * in a field, and the file-transfer methods call that client directly, so init must succeed before
 * them and close ends the session. Downloaded files are cached in the local exchange path, and a
 * file already present there is read locally instead of from the server. readEvasions builds a map
 * that readOrderEvasion consumes per order and renameOrderEvasions then uses to mark files done,
 * while most failures are written as message class, code and content on the order head supplier
 * record.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.escape.Escaper;
import com.google.common.io.CharStreams;
import com.google.common.xml.XmlEscapers;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.b2bires.origin.AltreInfo;
import com.veldeza.supplier.b2bires.origin.ArticoliDispo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe che si occupa di recuperare i dati e proprietà da utilizzare per l'utilizzo di una connessione al server FTP offerto da
 * B2Bires.
 *
 */
@Deprecated
public class B2biresFTP implements B2biresProtocol {

    /**
     * Single session shared by every call on this instance; null means not connected, which is
     * exactly what isOK reports.
     */
    private FTPClient ftpClient = null;

    /**
     * Source of the remote FTP address and of the local exchange path used to cache downloaded and
     * uploaded files.
     */
    private SystemBundleSupplier systemBundleSupplier;
    private final static Logger logger = LoggerFactory.getLogger(B2biresFTP.class);
    /**
     * Built here, but no method shown reads it.
     */
    private final ObjectMapper om = new ObjectMapper();

    /**
     * Credentials are resolved once in the constructor and reused by every init, so changes to the
     * bundle after construction do not affect login.
     */
    private final String username;
    private final String password;

    /**
     * Costruttore che si occupa di inizializzare i vari campi con i dati presi da SystemBundle precedentemente costruito
     */
    public B2biresFTP(SystemBundleSupplier sb) {
        // Registers java.time support on the mapper before it could be used.
        om.registerModule(new JavaTimeModule());
        systemBundleSupplier = sb;
        final SystemBundleSupplier.URIData ud = sb.getExchangeFile().getRemote();
        if (!StringUtils.isBlank(ud.getUsername())) {
            // The remote URI keeps credentials percent-encoded; only %40 and %23 are turned back,
            // so a%40b%23c becomes a@b#c and any other escape stays as written.
            username = ud.getUsername().replace("%40", "@").replace("%23", "#");
            password = ud.getPassword().replace("%40", "@").replace("%23", "#");
        } else {
            // A blank configured username falls back to anonymous FTP login with an empty
            // password.
            username = "anonymous";
            password = "";
        }
    }

    /**
     * Apertura connessione al server B2Bires
     */
    @Override
    public boolean init() {

        // Repeated calls while connected do nothing and just report the current state, so init is
        // cheap to call before each operation.
        if (ftpClient == null) {
            // Collects the steps completed so far; when a generic exception is wrapped below it is
            // appended to the message, showing whether failure came after connect or after login.
            String traceStep = "";
            final SystemBundleSupplier.URIData ud = systemBundleSupplier.getExchangeFile().getRemote();
            try {
                ftpClient = new FTPClient();
                // A port of zero or less means the standard FTP control port 21, although the
                // error messages below report the configured value as it is.
                ftpClient.connect(ud.getServer(), ud.getPort() > 0 ? ud.getPort() : 21);
                int reply = ftpClient.getReplyCode();
                // connect can return without throwing on a refusal, so the server's greeting code
                // is checked; anything outside 2xx is treated as a failed connection.
                if (!FTPReply.isPositiveCompletion(reply)) {
                    ftpClient.disconnect();
                    throw new B2biresProtocolException(B2biresProtocolException.Code.UNABLE_TO_CONNECT, B2biresProtocolException.Context.B2BiresFtp, "FTP: unable to connect (server=" + ud.getServer() + ", port=" + ud.getPort() + ", username=" + username + ").");
                }
                traceStep += "- connect" + System.lineSeparator();

                Boolean loginOk = ftpClient.login(username, password);
                traceStep += "- login" + System.lineSeparator();
                if (!loginOk) {
                    throw new B2biresProtocolException(B2biresProtocolException.Code.UNABLE_TO_LOGIN, B2biresProtocolException.Context.B2BiresFtp, "FTP: unable to login (server=" + ud.getServer() + ", port=" + ud.getPort() + ", username=" + username + ").");
                }

                // Binary mode keeps the XML bytes unchanged across transfer, and passive mode
                // makes the client open the data connections.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
            } catch (Exception ex) {
                // Resetting the field makes isOK false, so the next init starts a fresh client
                // instead of reusing a half-open one.
                ftpClient = null;
                // Protocol exceptions thrown inside the try pass through unchanged; any other
                // failure is wrapped as INIT_FAILED with the cause attached.
                if (ex instanceof B2biresProtocolException) {
                    throw (B2biresProtocolException) ex;
                } else {
                    throw new B2biresProtocolException(B2biresProtocolException.Code.INIT_FAILED, B2biresProtocolException.Context.B2BiresFtp, "FTP: exception opening connection (server=" + ud.getServer() + ", port=" + ud.getPort() + ", username=" + username + "). Exception: " + ex.getLocalizedMessage() + (traceStep.equals("") ? "" : System.lineSeparator() + traceStep), ex);
                }
            }

        }

        // Reaching this point means the client was created and logged in, or already existed.
        return isOK();
    }

    /*
     * metodo per verificare se la connessione è aperta true/false
     */
    @Override
    public boolean isOK() {
        return ftpClient != null;
    }

    /**
     * chiusura connessione aperta
     */
    @Override
    public boolean close() {
        // Closing an unopened session is a no-op and still returns true.
        if (isOK()) {
            try {
                ftpClient.logout();
                ftpClient.disconnect();
                // If logout or disconnect throws, the error is only logged and the field keeps its
                // client, so isOK still reports true afterwards.
                ftpClient = null;
            } catch (Exception ex) {
                logger.error("error while closig ftp", ex);
            }

        }
        return true;
    }

    /*
     * Lettura della lista di file di evasione ordini relativi ai 5 giorni precedenti rispetto al momento di invocazione dell'API
     * metodo che mette in lista i file aventi stessa estensione del file xml di risposta
     */

    @Override
    public Map<String, JSONArray> readEvasions() throws IOException {
        Map<String, JSONArray> files = new HashMap<String, JSONArray>();
        // Only files directly in the remote eva directory are listed.
        final FTPFile[] ftpFiles = ftpClient.listFiles("eva");
        for (int i = 0; i < ftpFiles.length; i++) {
            // Names ending in .done, as renamed by renameOrderEvasions, fail the .xml test here,
            // so processed files are not read again.
            if (ftpFiles[i].getName().endsWith(".xml") && ftpFiles[i].getName().startsWith("eva")) {
                Calendar timestamp = ftpFiles[i].getTimestamp();
                // Age in days is rounded, not truncated: a file 4.4 days old gives 4 and is read,
                // while one 4.6 days old gives 5 and is skipped.
                long days = java.lang.Math.round((Calendar.getInstance().getTimeInMillis() - timestamp.getTimeInMillis()) / (1000 * 60 * 60 * 24f));
                if (days < 5) {
                    // The local copy uses the same name as the remote file and acts as a cache: an
                    // existing local copy skips the download entirely.
                    CompanyDataFile f = systemBundleSupplier.getExchangeFile().getLocal().getPath().resolveFile(ftpFiles[i].getName());
                    if (!f.exists()) {
                        boolean retriveveFileResult = false;
                        // The download goes to a temporary file first, so a failed transfer never
                        // leaves a partial file under the local name.
                        Path tempFilePath = Files.createTempFile("B2biresFtp_read_evasion_", ".xml");
                        try (OutputStream os = Files.newOutputStream(tempFilePath, StandardOpenOption.TRUNCATE_EXISTING);) {
                            retriveveFileResult = ftpClient.retrieveFile("eva/" + ftpFiles[i].getName(), os);
                        }
                        if (!retriveveFileResult) {
                            try {
                                Files.delete(tempFilePath);
                            } catch (Exception ex) {
                                logger.error("error while deleting temp file {}", tempFilePath, ex);
                            }
                            // A failed download aborts the whole read with an unchecked exception,
                            // so files listed later are not processed in this call.
                            throw new RuntimeException("unable to download evasion file: eva/" + ftpFiles[i].getName() + ". Server response: " + ftpClient.getReplyString());
                        }
                        // DELETE_ON_CLOSE removes the temporary file once its bytes are copied
                        // into the local store.
                        try (InputStream is = Files.newInputStream(tempFilePath, StandardOpenOption.DELETE_ON_CLOSE);) {
                            f.createOrReplace(is);
                        }
                    }
                    // Checked again because the download above may have just created the local
                    // copy.
                    if (f.exists()) {
                        try (InputStream is = f.getInputStream().get();) {
                            String contents;
                            contents = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
                            JSONObject objContents = XML.toJSONObject(contents);
                            // Only documents whose root is evasioni enter the result, keyed by
                            // file name and holding the spedizione entries.
                            if (objContents.has("evasioni")) {
                                files.put(ftpFiles[i].getName(), CommonUtils.getJSONArray(objContents.getJSONObject("evasioni"), "spedizione"));
                            } else {
                                // A file with any other root has its local copy deleted; the
                                // remote file stays, so it is fetched and checked again on the
                                // next call while still recent.
                                try {
                                    f.delete();
                                } catch (Exception ex) {
                                    logger.error("error while deleting temp file {}", f, ex);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Keys are remote file names, which readOrderEvasion returns and renameOrderEvasions uses
        // to build remote paths.
        return files;
    }

    @Override
    public void renameOrderEvasions(Map<String, JSONArray> evasions) throws IOException {
        //rinomino i file processati
        if (evasions != null) {
            // A null map is ignored.
            for (String sKey : evasions.keySet()) {
                // Only files whose shipment array is empty are renamed, whether readOrderEvasion
                // removed every entry or none were parsed; others stay for later calls.
                if (evasions.get(sKey).length() == 0) {
                    // Adding .done keeps the file on the server but hides it from readEvasions,
                    // which requires the .xml ending.
                    ftpClient.rename("eva/" + sKey, "eva/" + sKey + ".done");
                }
            }
        }
    }

    @Override
    public void sendOrder(OrderBundleSupplier ob, String tipo, SystemBundleSupplier systemBundle, Map<String, String> couriersMap) {
        String customerCode = systemBundle.getCustomerCode();
        // The channel attribute comes from the first row's warehouse, so the order must have at
        // least one row and all rows are sent under that channel.
        String warehouse = ob.getOrder_rows_supplier().get(0).getWarehouse();
        final Escaper xmlContent = XmlEscapers.xmlContentEscaper();
        final Escaper xmlAttribute = XmlEscapers.xmlAttributeEscaper();

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + System.lineSeparator());
        sb.append("<ordini>" + System.lineSeparator());
        // The supplier order id is the order number, and the same id names the files ord_<id>.in,
        // ord_<id>.in.p and ord_<id>.out used later.
        sb.append("<ordine numero=\"" + ob.getOrder_head_supplier().getId() + "\" tipo=\"" + xmlAttribute.escape(String.valueOf(tipo)) + "\" canale=\"" + xmlAttribute.escape(String.valueOf(warehouse)) + "\">" + System.lineSeparator());

        // Type D adds a drop-shipping block with the buyer's delivery data; other types send only
        // the article list.
        if (tipo.equals("D")) {
            //start -------------- check corriere -------------------
            if (couriersMap.containsKey(ob.getOrder_head().getCourier_code())) {
                // Each delivery field prefers its _dd value when not empty and otherwise falls
                // back to the plain buyer field.
                String sProvince = !ob.getOrder_head().getBuyer_province_dd().equals("") ? ob.getOrder_head().getBuyer_province_dd() : ob.getOrder_head().getBuyer_province();
                String sCap = !ob.getOrder_head().getBuyer_zip_dd().equals("") ? ob.getOrder_head().getBuyer_zip_dd() : ob.getOrder_head().getBuyer_zip();
                String sCity = !ob.getOrder_head().getBuyer_city_dd().equals("") ? ob.getOrder_head().getBuyer_city_dd() : ob.getOrder_head().getBuyer_city();
                String sAddress = !ob.getOrder_head().getBuyer_address1_dd().equals("") ? ob.getOrder_head().getBuyer_address1_dd() : ob.getOrder_head().getBuyer_address1();
                // A second address line is appended only when present and different from the
                // first, so Via Roma 1 plus Scala B gives Via Roma 1, Scala B.
                if (!ob.getOrder_head().getBuyer_address2_dd().equals("") && !ob.getOrder_head().getBuyer_address2_dd().equals(ob.getOrder_head().getBuyer_address1_dd())) {
                    sAddress += (sAddress.equals("") ? "" : ", ") + ob.getOrder_head().getBuyer_address2_dd();
                } else if (!ob.getOrder_head().getBuyer_address2().equals("") && !ob.getOrder_head().getBuyer_address2().equals(ob.getOrder_head().getBuyer_address1())) {
                    sAddress += (sAddress.equals("") ? "" : ", ") + ob.getOrder_head().getBuyer_address2();
                }
                String sName = !ob.getOrder_head().getBuyer_name_dd().equals("") ? ob.getOrder_head().getBuyer_name_dd() : ob.getOrder_head().getBuyer_name();
                String sCountry = !ob.getOrder_head().getBuyer_country_dd().equals("") ? ob.getOrder_head().getBuyer_country_dd() : ob.getOrder_head().getBuyer_country();
                // Ampersands in the name are replaced with e before escaping.
                sName = sName.replace("&", "e");
                // Any empty required field marks the order as an error; no drop-shipping block is
                // written and the check at the end of building stops the upload.
                if (sProvince.equals("") || sCap.equals("") || sCity.equals("") || sAddress.equals("") || sName.equals("") || sCountry.equals("")) {
                    ob.getOrder_head_supplier().setMessage_class("error");
                    ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
                    ob.getOrder_head_supplier().setMessage_content("Missing data. These buyer fields must be supplied: name, address, city, zip, country, province");
                } else {
                    sb.append("<dropShipping>");
                    sb.append("<nome>" + xmlContent.escape(sName) + "</nome>" + System.lineSeparator());
                    // Addresses longer than 50 characters are cut to their first 49.
                    sb.append("<indirizzo>" + xmlContent.escape(sAddress.length() > 50 ? sAddress.substring(0, 49) : sAddress) + "</indirizzo>" + System.lineSeparator());
                    sb.append("<citta>" + xmlContent.escape(sCity) + "</citta>" + System.lineSeparator());
                    sb.append("<cap>" + xmlContent.escape(sCap) + "</cap>" + System.lineSeparator());
                    sb.append("<provincia>" + xmlContent.escape(sProvince) + "</provincia>" + System.lineSeparator());
                    sb.append("<nazione>" + xmlContent.escape(sCountry) + "</nazione>" + System.lineSeparator());
                    sb.append("<telefono>" + xmlContent.escape(String.valueOf(!ob.getOrder_head().getBuyer_phone_dd().equals("") ? ob.getOrder_head().getBuyer_phone_dd() : ob.getOrder_head().getBuyer_phone())) + "</telefono>" + System.lineSeparator());
                    sb.append("<cellulare>" + xmlContent.escape(String.valueOf(!ob.getOrder_head().getBuyer_mobile_dd().equals("") ? ob.getOrder_head().getBuyer_mobile_dd() : ob.getOrder_head().getBuyer_mobile())) + "</cellulare>" + System.lineSeparator());
                    sb.append("<citofono></citofono>" + System.lineSeparator());
                    // The tracking number is the supplier order id followed by $, the exact value
                    // readOrderEvasion later looks for in a shipment's tracking field.
                    sb.append("<trackingNumber>" + ob.getOrder_head_supplier().getId() + "$</trackingNumber>" + System.lineSeparator());
                    // The order's courier code is mapped through couriersMap to the value the
                    // remote side expects.
                    sb.append("<corriere>" + xmlContent.escape(String.valueOf(couriersMap.get(ob.getOrder_head().getCourier_code()))) + "</corriere>" + System.lineSeparator());
                    sb.append("<rifNumero>" + ob.getOrder_head().getId() + "</rifNumero>" + System.lineSeparator());
                    sb.append("<rifTesto>" + xmlContent.escape(String.valueOf(ob.getOrder_head().getCode())) + "</rifTesto>" + System.lineSeparator());
                    sb.append("<logo>" + xmlContent.escape(String.valueOf(customerCode)) + "</logo>" + System.lineSeparator());
                    sb.append("</dropShipping>" + System.lineSeparator());
                }
            } else {
                // An unknown courier code is an error, so no file is uploaded for this order.
                ob.getOrder_head_supplier().setMessage_class("error");
                ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
                ob.getOrder_head_supplier().setMessage_content("Missing or invalid courier code: " + ob.getOrder_head().getCourier_code());
            }
            //end -------------- check corriere -------------------
        }

        // One empty articolo element per row carries the SKU and requested quantity, the same pair
        // readOrderConfirm matches back by SKU.
        sb.append("<articoli>" + System.lineSeparator());
        for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
            sb.append("<articolo codice=\"" + xmlAttribute.escape(String.valueOf(orSupplier.getSku())) + "\" qta=\"" + orSupplier.getQuantity() + "\" />" + System.lineSeparator());
        }
        sb.append("</articoli>" + System.lineSeparator());

        sb.append("</ordine>" + System.lineSeparator());
        sb.append("</ordini>" + System.lineSeparator());

        // The whole document is built before errors are checked, but nothing is sent or stored
        // when an earlier step marked the order error or fatal.
        if (ob.getOrder_head_supplier().getMessage_class().equals("error") || ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
            return;
        }

        //nome del file che b2bires conosce
        String fileName = "ord_" + ob.getOrder_head_supplier().getId() + ".in";
        try {
            // An existing .in.p file shows this order id was already sent and processed, so
            // sending it again is refused; if listing throws, the exception is ignored and the
            // file is treated as absent.
            FTPFile[] remoteFilesIn = ftpClient.listFiles("ord/" + fileName + ".p");
            if (remoteFilesIn.length > 0) {
                ob.getOrder_head_supplier().setMessage_class("error");
                ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
                ob.getOrder_head_supplier().setMessage_content("Order file " + fileName + " had been already sent and answered. You must send a different order to create a file with new id.");
            }
        } catch (Exception ex) {
            //sicuramente il file non è stato pre-elaborato!
        }
        if (ob.getOrder_head_supplier().getMessage_class().equals("error") || ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
            return;
        }

        // The local copy has the same name as the remote order file and is recorded in the head's
        // driver info below.
        CompanyDataFile remoteFile = systemBundleSupplier.getExchangeFile().getLocal().getPath().resolveFile(fileName);

        try {

            // The XML is written to a temporary file first so the same bytes can be uploaded and
            // then copied into the local store.
            Path f = Files.createTempFile("B2biresFTP_sendOrder_", ".in");

            try (PrintWriter pw = new PrintWriter(Files.newOutputStream(f, StandardOpenOption.TRUNCATE_EXISTING))) {
                pw.print(sb.toString());
                pw.flush();
            }
            try (InputStream fis = Files.newInputStream(f)) {
                // A rejected upload throws, so the order is not marked as pending.
                if (!ftpClient.storeFile("ord/" + fileName, fis)) {
                    throw new IOException("unable to upload order file: ord/" + fileName + ". Server response: " + ftpClient.getReplyString());
                }
            }
            // The local copy is written only after the upload succeeds, and DELETE_ON_CLOSE
            // removes the temporary file afterwards.
            try (InputStream fis = Files.newInputStream(f, StandardOpenOption.DELETE_ON_CLOSE)) {
                remoteFile.createOrReplace(fis);
            }
            // Driver info is created as an empty JSON object when missing, then given the local
            // order file path.
            Order_head_supplier ohSupplier = ob.getOrder_head_supplier();
            if (null == ohSupplier.getDriver_info()) {
                ohSupplier.setDriver_info("{}");
            }
            ObjectNode driverInfo = ohSupplier.getDriver_info();
            driverInfo.put("order_file_name", remoteFile.getPath());

            // Head and every row become pending only after the upload and local copy succeed;
            // readOrderConfirm later resolves them from the confirmation.
            ohSupplier.setStatus("pending");
            ohSupplier.setPending(1);
            ohSupplier.setDate_pending(new Date());
            for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                orSupplier.setStatus("pending");
            }
        } catch (Exception ex) {
            // Any failure in the upload block leaves the statuses unchanged and stores the full
            // stack trace in the message content.
            ob.getOrder_head_supplier().setMessage_class("error");
            ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
            ob.getOrder_head_supplier().setMessage_content("Error sending order file " + remoteFile.getPath() + ". Exception: " + Throwables.getStackTraceAsString(ex));
        }

    }

    @Override
    public void readOrderConfirm(OrderBundleSupplier ob) throws IOException {
        Order_head_supplier ohSupplier = ob.getOrder_head_supplier();
        // The confirmation is expected as ord_<id>.out next to the uploaded .in file, cached
        // locally under the same name.
        String fileName = "ord_" + ob.getOrder_head_supplier().getId() + ".out";
        CompanyDataFile f = systemBundleSupplier.getExchangeFile().getLocal().getPath().resolveFile(fileName);
        // As in readEvasions, an existing local copy skips the download.
        if (!f.exists()) {
            boolean retrieveFileResult = false;
            Path tempFilePath = Files.createTempFile("B2biresFtp_readOrderConfirm_", ".out");
            try (OutputStream os = Files.newOutputStream(tempFilePath, StandardOpenOption.TRUNCATE_EXISTING);) {
                retrieveFileResult = ftpClient.retrieveFile("ord/" + fileName, os);
            }
            // A failed download records an error but does not throw, so the flow below can still
            // look for the .in.p file or report that the confirmation is not ready.
            if (!retrieveFileResult) {
                ohSupplier.setMessage_class("error");
                ohSupplier.setMessage_code("SUPPLIER_APP_ERROR");
                ohSupplier.setMessage_content("Unable to retrieve confirmation file: ord/" + fileName + ". Server response: " + ftpClient.getReplyString());
                try {
                    f.delete();
                } catch (Exception ex) {
                }
            } else {
                try (InputStream is = Files.newInputStream(tempFilePath, StandardOpenOption.DELETE_ON_CLOSE);) {
                    f.createOrReplace(is);
                }
            }
        }
        // Still no local confirmation: the order is either processed without a confirmation or not
        // yet handled.
        if (!f.exists()) {
            fileName = "ord_" + ob.getOrder_head_supplier().getId() + ".in.p";
            FTPFile[] remoteFiles = ftpClient.listFiles("ord/" + fileName);
            // An .in.p file without an .out confirmation keeps the order in error, but it stays
            // pending until more than three days have passed since date_pending.
            if (remoteFiles.length > 0) {
                ohSupplier.setMessage_class("error");
                //controllo il numero di giorni passati dalla prima volta che è stato processato:
                //se più di 3 lo mando in errore altrimenti mantengo lo stato
                Date today = new Date();
                // A missing date_pending starts the count now, giving a difference of zero.
                if (ob.getOrder_head_supplier().getDate_pending() == null) {
                    ob.getOrder_head_supplier().setDate_pending(today);
                }
                long diff = today.getTime() - ob.getOrder_head_supplier().getDate_pending().getTime();
                // toDays truncates, so 3 days 23 hours gives 3 and keeps waiting, while 4 days
                // gives 4 and ends the wait with pending set to 0.
                long days = TimeUnit.MILLISECONDS.toDays(diff);
                if (days > 3) {
                    ohSupplier.setMessage_code("SUPPLIER_APP_ERROR");
                    ohSupplier.setMessage_content("The order " + fileName + " has been refused by B2Bires, please chek your e-mail for details.");
                    ohSupplier.setPending(0);
                }
            } else {
                // The previous content is kept and the not-ready note is appended on a new line,
                // so a download error message from above becomes part of this info message.
                String subMsg = ohSupplier.getMessage_content();
                ohSupplier.setMessage_class("info");
                ohSupplier.setMessage_code("SUPPLIER_APP_ERROR");
                ohSupplier.setMessage_content(subMsg + (subMsg.equals("") ? "" : System.lineSeparator()) + "Confirmation is not ready. Will check again later");
            }
        } else {
            if (null == ohSupplier.getDriver_info()) {
                ohSupplier.setDriver_info("{}");
            }
            ObjectNode driverInfo = ohSupplier.getDriver_info();
            // The local confirmation path is stored in driver info next to the order file path
            // written by sendOrder.
            driverInfo.put("confirm_file_name", f.getPath());
            try (InputStream is = f.getInputStream().get();) {
                String contents = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
                // Only the first ordine element of confermaOrdini is used; its numeroConferma
                // becomes the head code that readOrderEvasion matches against ordini entries.
                JSONObject obj = XML.toJSONObject(contents).getJSONObject("confermaOrdini");
                JSONArray arr = CommonUtils.getJSONArray(obj.get("ordine"));
                obj = arr.getJSONObject(0);
                ohSupplier.setCode(obj.getString("numeroConferma"));
                arr = CommonUtils.getJSONArray(obj.get("articolo"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject art = arr.getJSONObject(i);
                    for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                        // Confirmed articles are matched to rows by SKU; rows with no matching
                        // article keep their status.
                        if (orSupplier.getSku().equals(art.get("codice").toString())) {
                            // A returned price is stored in the row's driver info as prezzo.
                            if (art.has("prezzo")) {
                                if (null == orSupplier.getDriver_info()) {
                                    orSupplier.setDriver_info("{}");
                                }
                                JsonNode _driverInfo = orSupplier.getDriver_info();
                                ((ObjectNode) _driverInfo).put("prezzo", art.getDouble("prezzo"));
                            }
                            // Row status follows the confirmed quantity: for 5 requested, 5 gives
                            // accepted, 2 gives accepted_partial and 0 gives refused.
                            orSupplier.setQuantity_confirmed(art.getInt("qta"));
                            if (orSupplier.getQuantity().equals(orSupplier.getQuantity_confirmed())) {
                                orSupplier.setStatus("accepted");
                            } else if (orSupplier.getQuantity_confirmed() > 0) {
                                orSupplier.setStatus("accepted_partial");
                            } else {
                                orSupplier.setStatus("refused");
                            }
                        }
                    }
                }

                // Counts of each resulting row status decide the head status; rows in any other
                // status fall to the default branch and count in none.
                long accepted = 0;
                long acceptedPartial = 0;
                long refused = 0;
                for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {

                    switch (orSupplier.getStatus()) {

                        case "accepted":
                            accepted++;
                            break;
                        case "accepted_partial":
                            acceptedPartial++;
                            break;
                        case "refused":
                            refused++;
                            break;
                        default:
                            break;
                    }
                }

                // With two rows accepted and one refused the head becomes accepted_partial; with
                // all refused it becomes refused.
                if (accepted == ob.getOrder_rows_supplier().size()) {
                    ohSupplier.setStatus("accepted");
                    ohSupplier.setDate_accepted(new Date());
                } else if (acceptedPartial > 0 || (refused > 0 && accepted > 0)) {
                    ohSupplier.setStatus("accepted_partial");
                    ohSupplier.setDate_accepted(new Date());
                } else if (refused > 0) {
                    ohSupplier.setStatus("refused");
                    ohSupplier.setDate_refused(new Date());
                    ohSupplier.setPending(0);
                } else {
                    // Any other mix, such as one accepted row and one still pending, leaves the
                    // head pending but in error with pending cleared.
                    ohSupplier.setStatus("pending");
                    ohSupplier.setMessage_class("error");
                    ohSupplier.setMessage_code("SUPPLIER_APP_ERROR");
                    ohSupplier.setMessage_content("Unable to retrieve confirm status for all order rows");
                    ohSupplier.setPending(0);
                }

            }
        }
    }

    @Override
    public String readOrderEvasion(OrderBundleSupplier ob, Map<String, JSONArray> evasions) {
        // An empty map means no evasion file is ready, signalled by the exception below rather
        // than an empty result.
        if (evasions.size() > 0) {
            Order_head_supplier ohSupplier = ob.getOrder_head_supplier();
            String ret = "";
            for (String sKey : evasions.keySet()) {
                // Index of the shipment to remove from the current file's array, or -1 when
                // nothing should be removed.
                int idx = -1;
                JSONArray arr = evasions.get(sKey);
                for (int i = 0; i < arr.length(); i++) {
                    // First match rule: a shipment whose tracking equals the supplier order id
                    // plus $, as written into trackingNumber by sendOrder.
                    if (arr.getJSONObject(i).has("tracking") && arr.getJSONObject(i).get("tracking").toString().equals(ohSupplier.getId().toString() + "$")) {
                        JSONObject eva = arr.getJSONObject(i);

                        ObjectNode driverInfo = ohSupplier.getDriver_info();
                        driverInfo.put("nsped", eva.get("nsped").toString());
                        driverInfo.put("data", eva.get("data").toString());
                        driverInfo.put("corriere", eva.get("corriere").toString());

                        driverInfo.put("ncolli", eva.get("ncolli").toString());
                        if (eva.has("rifNumero")) {
                            driverInfo.put("rifNumero", eva.get("rifNumero").toString());
                        }
                        if (eva.has("rifTesto")) {
                            driverInfo.put("rifTesto", eva.get("rifTesto").toString());
                        }

                        // The package numbers are joined with commas into driver info, so parcels
                        // A1 and B2 give A1,B2.
                        String segnacolli = "";
                        JSONArray colli = CommonUtils.getJSONArray(eva.getJSONObject("segnacolli"), "segnacollo");
                        for (int j = 0; j < colli.length(); j++) {
                            segnacolli += (segnacolli.equals("") ? "" : ",") + colli.getJSONObject(j).get("numero").toString();
                        }
                        driverInfo.put("segnacolli", segnacolli);

                        if (null == ob.getOrder_head().getCourier_info()) {
                            ob.getOrder_head().setCourier_info("{}");
                        }
                        JsonNode courierInfo = ob.getOrder_head().getCourier_info();
                        // Courier info keeps a segnacolli array that grows across calls and is
                        // created empty on first use.
                        if (!courierInfo.has("segnacolli")) {
                            ((ObjectNode) courierInfo).putArray("segnacolli");
                        }
                        ArrayNode tracking = (ArrayNode) courierInfo.get("segnacolli");
                        // Numbers already in the array are skipped: with A1 stored and parcels A1
                        // and B2, only B2 is added.
                        for (int j = 0; j < colli.length(); j++) {
                            Boolean found = false;
                            for (final JsonNode n : tracking) {
                                if (colli.getJSONObject(j).get("numero").toString().equals(n.asText())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                tracking.add(colli.getJSONObject(j).get("numero").toString());
                            }
                        }

                        // Accepted rows become shipped and partially accepted ones
                        // shipped_partial; other row statuses are left as they are.
                        for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                            if (orSupplier.getStatus().equals("accepted")) {
                                orSupplier.setStatus("shipped");
                            } else if (orSupplier.getStatus().equals("accepted_partial")) {
                                orSupplier.setStatus("shipped_partial");
                            }
                        }
                        ohSupplier.setPending(0);
                        ohSupplier.setStatus("shipped");
                        ohSupplier.setDate_shipped(new Date());

                        // A tracking match consumes the whole shipment and ends the scan of this
                        // file.
                        ret = sKey;
                        idx = i;
                        break;
                    } else {
                        JSONObject eva = arr.getJSONObject(i);
                        // Second match rule: a shipment without a matching tracking value may list
                        // several orders, matched by the confirmation number stored as the head
                        // code.
                        if (eva.has("ordini")) {
                            JSONArray ordini = CommonUtils.getJSONArray(eva.getJSONObject("ordini"), "ordine");
                            int iOrd = -1;
                            for (int j = 0; j < ordini.length(); j++) {
                                // The first ordini entry whose numero equals the head code marks
                                // the order shipped with only the package numbers recorded.
                                if (ordini.getJSONObject(j).has("numero") && ordini.getJSONObject(j).get("numero").toString().equals(ob.getOrder_head_supplier().getCode())) {
                                    ObjectNode driverInfo = ohSupplier.getDriver_info();
                                    String segnacolli = "";
                                    if (eva.has("segnacolli")) {
                                        JSONArray colli = CommonUtils.getJSONArray(eva.getJSONObject("segnacolli"), "segnacollo");
                                        for (int k = 0; k < colli.length(); k++) {
                                            segnacolli += (segnacolli.equals("") ? "" : ",") + colli.getJSONObject(k).get("numero").toString();
                                        }
                                    }
                                    driverInfo.put("segnacolli", segnacolli);
                                    for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                                        if (orSupplier.getStatus().equals("accepted")) {
                                            orSupplier.setStatus("shipped");
                                        } else if (orSupplier.getStatus().equals("accepted_partial")) {
                                            orSupplier.setStatus("shipped_partial");
                                        }
                                    }
                                    ohSupplier.setPending(0);
                                    ohSupplier.setStatus("shipped");
                                    ohSupplier.setDate_shipped(new Date());

                                    iOrd = j;
                                    break;
                                }
                            }
                            // The matched entry is removed from the order list; the shipment
                            // itself is removed only once its list is empty, since it may still
                            // serve other orders.
                            if (iOrd >= 0) {
                                ordini.remove(iOrd);
                                ret = sKey;
                                if (ordini.length() == 0) {
                                    idx = i;
                                }
                            }
                        }
                    }
                }
                // Removing the consumed shipment shrinks the array renameOrderEvasions checks, and
                // the search stops at the first file where a shipment was removed.
                if (idx >= 0) {
                    arr.remove(idx);
                    break;
                }
            }
            return ret;
        } else {
            // The exception carries the not-ready text, leaving the caller to retry on a later
            // pass.
            throw new B2biresProtocolException(B2biresProtocolException.Code.READ_ORDER_EVASION, B2biresProtocolException.Context.B2BiresFtp, "Evasion file is not ready. Will check again later");
        }
    }

    @Override
    public List<Integer> getChannels() {
        return null;
    }

    @Override
    public Map<String, ArticoliDispo> getArticoliDispo(Integer channel) {
        return null;
    }

    @Override
    public Map<String, AltreInfo> getArticoliAltreInfo(Integer canale) {
        return null;
    }

    @Override
    public Map<String, AltreInfo> getArticoliAltreInfoFromCache(Integer canale) {
        return null;
    }

    @Override
    public <T> T onGetArticoli(Integer canale, Function<InputStream, T> function) {
        return null;
    }

}
