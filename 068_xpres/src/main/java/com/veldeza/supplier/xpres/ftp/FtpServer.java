/*
 * Exchanges order files over FTP. Each public operation passes RequestParameters and an
 * FtpOperationEnum entry to buildParameters to get remote paths. It then uploads, checks,
 * downloads or deletes through the inherited FtpProvider calls and wraps the result in an
 * ApiResponse. Orders go up as XML followed by an empty end file, and order status is read only
 * once its end file exists. Sales, tracking and registration data come back as semicolon-separated
 * CSV rows filtered by the requested order references. Between calls the only state kept is the
 * environment folder and the shared XmlMapper.
 */
package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.google.common.io.CharStreams;
import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.veldeza.common.ftp.FtpProvider;
import com.veldeza.common.ftp.FtpSettings;
import com.veldeza.common.ftp.exceptions.FtpException;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.supplier.xpres.enums.FtpOperationEnum;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpServer extends FtpProvider {

    private final static Logger logger = LoggerFactory.getLogger(FtpServer.class);

    public static final String ftpServer = "203.0.113.5";

    private final String directoryTest = "DEV";
    private final String directoryProd = "PROD";
    private final String directoryHistory = "history";
    /**
     * Starts as the test folder and is always reassigned by the constructor. It enters a path only
     * for operations whose getAddEnvironmentFolder is true.
     */
    private String directoryEnv = directoryTest;

    /**
     * Configured once in the constructor. It serializes order payloads in buildParameters and
     * parses downloaded XML in createXmlConsumer.
     */
    private XmlMapper xmlMapper;

    /**
     * Passed as the context argument of every FtpException this class creates.
     */
    private final String context = "Xpres api";

    /**
     * Returns a consumer that reads the whole stream into a string with the platform default
     * charset and maps it onto clazz. An IOException is rethrown unchecked, and the public
     * methods' catch-all turns it into an FtpException.
     */
    private <T> FtpProvider.DownloadConsumer<T> createXmlConsumer(Class<T> clazz) {

        return (is) -> {
            try {

                String resultAsString = CharStreams.toString(new InputStreamReader(is));
                return xmlMapper.readValue(resultAsString, clazz);

            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };

    }

    /**
     * Returns a consumer that parses semicolon-separated CSV into clazz beans, skipping whitespace
     * before each field. The try-with-resources closes the reader, and with it the downloaded
     * stream, once parsing ends.
     */
    private <T> FtpProvider.DownloadConsumer<List<T>> createCsvConsumer(Class<T> clazz) {

        return (is) -> {
            try {
                try (InputStreamReader reader = new InputStreamReader(is)) {
                    CsvToBean<T> csvToBean = new CsvToBeanBuilder<T>(reader)
                            .withType(clazz)
                            .withSeparator(';')
                            .withIgnoreLeadingWhiteSpace(true)
                            .build();
                    return csvToBean.parse();
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };

    }

    /**
     * When debug is true, paths that include the environment folder use DEV; when it is false,
     * they use PROD.
     */
    public FtpServer(Boolean debug, FtpSettings settings) {

        super(settings);

        this.directoryEnv = debug ? directoryTest : directoryProd;

        xmlMapper = new XmlMapper();
        // Each serialized payload starts with an XML declaration, and a bean with no serializable
        // properties is written as an empty element instead of raising an exception.
        xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
        xmlMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    }

    /**
     * Derives every path for one operation from the enum's directory and filename patterns. For
     * example, directory orders with the environment folder on and debug true gives remotePath
     * orders/DEV/. Filling the pattern's placeholders gives remoteFile, and remotePath followed by
     * remoteFile gives remoteFilePath.
     */
    private XpresFtpParameters buildParameters(FtpOperationEnum op, RequestParameters params, Object payload) throws Exception {

        XpresFtpParameters ftpParams = new XpresFtpParameters();

        JSONObject pathParams = new JSONObject();
        pathParams.put("customer", params.getCustomerCode());
        // Both date placeholders take the same currentDate. The timestamp lookups first set
        // currentDate to a 17-digit regex, which turns the built filename into a search pattern.
        pathParams.put("YYYYMMDD", params.getCurrentDate());
        pathParams.put("YYYYMMDDHHmmssSSS", params.getCurrentDate());
        pathParams.put("XXXX", params.getDailyCounter());

        StringBuilder sbFilePath = new StringBuilder();
        sbFilePath.append(op.getDirectory()).append("/");
        if (Boolean.TRUE.equals(op.getAddEnvironmentFolder())) {
            sbFilePath.append(directoryEnv).append("/");
        }
        // remotePath keeps its trailing slash because downloadLatest and downloadAll append bare
        // file names to it.
        ftpParams.setRemotePath(sbFilePath.toString());

        ftpParams.setRemoteFile(RestUtils.replaceParamsPlaceholder(op.getFilenameNomenclature(), pathParams));
        sbFilePath.append(ftpParams.getRemoteFile());
        ftpParams.setRemoteFilePath(sbFilePath.toString());

        // The end-file path repeats the directory and environment prefix. When no end-file pattern
        // is defined, endFilePath stays null.
        if (StringUtils.isNotBlank(op.getEndFileNomenclature())) {
            StringBuilder endFilePath = new StringBuilder();
            endFilePath.append(op.getDirectory()).append("/");
            if (Boolean.TRUE.equals(op.getAddEnvironmentFolder())) {
                endFilePath.append(directoryEnv).append("/");
            }
            endFilePath.append(RestUtils.replaceParamsPlaceholder(op.getEndFileNomenclature(), pathParams));
            ftpParams.setEndFilePath(endFilePath.toString());
        }

        // A payload is serialized only when one is given and the operation's file type is exactly
        // xml.
        if (payload != null && "xml".compareTo(op.getFileType()) == 0) {
            ftpParams.setPayload(xmlMapper.writeValueAsString(payload));
        }

        return ftpParams;

    }

    /**
     * Uploads the order file and then an empty end file, recording each path only when fileExists
     * confirms it. Upload failures are gathered as messages rather than thrown, and the end file
     * is tried only if the order upload raised no error.
     */
    public ApiResponse<CreateOrderResult> createOrder(RequestParameters params, XpresOrder order) throws FtpException {
        try {

            XpresFtpParameters ftpParams = buildParameters(FtpOperationEnum.loadOrder, params, order);

            // CREATE THE FILE
            CreateOrderResult res = new CreateOrderResult();
            List<String> errors = new ArrayList<>();
            try {
                upload(ftpParams.getRemoteFilePath(), ftpParams.getPayload());
                if (fileExists(ftpParams.getRemoteFilePath())) {
                    res.setFileOrder(ftpParams.getRemoteFilePath());
                }
            } catch (FtpException fe) {
                errors.add("Error creating order file %s: %s".formatted(ftpParams.getRemoteFilePath(), fe.getOriginalMessage()));
            }

            // CREATE THE END FILE
            if (errors.isEmpty()) {
                try {
                    // Runs only if the order upload raised no error; getEndFilePath is null when
                    // the operation has no end-file nomenclature.
                    upload(ftpParams.getEndFilePath(), "");
                    if (fileExists(ftpParams.getEndFilePath())) {
                        res.setFileEnd(ftpParams.getEndFilePath());
                    }
                } catch (FtpException fe) {
                    errors.add("Error creating end file %s: %s".formatted(ftpParams.getEndFilePath(), fe.getOriginalMessage()));
                }
            }

            // SET THE RESPONSE OBJECT
            res.setRefDate(params.getCurrentDate());
            res.setRefCounter(params.getDailyCounter());
            res.setRequestPayload(ftpParams.getPayload());
            res.setErrors(errors);

            return buildResponse(res);
        } catch (FtpException re) {
            throw re;
        } catch (Exception e) {
            throw new FtpException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    /**
     * The end file gates the read. Only when it exists is the order file downloaded and parsed as
     * XpresOrderStatus, with status OK. Otherwise the status is FILE_END_NOT_FOUND and nothing is
     * downloaded.
     */
    public ApiResponse<GetOrderResult> getOrder(RequestParameters params) throws FtpException {
        try {

            XpresFtpParameters ftpParams = buildParameters(FtpOperationEnum.getOrder, params, null);

            GetOrderResult res = new GetOrderResult();
            if (fileExists(ftpParams.getEndFilePath())) {
                res.setStatus(GetOrderResult.STATUS.OK);
                res.setOrder(download(ftpParams.getRemoteFilePath(), createXmlConsumer(XpresOrderStatus.class)));
            } else {
                res.setStatus(GetOrderResult.STATUS.FILE_END_NOT_FOUND);
            }

            return buildResponse(res);
        } catch (FtpException re) {
            throw re;
        } catch (Exception e) {
            throw new FtpException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds the same paths as getOrder and deletes the order file, then the end file, each only
     * if present. The status is OK even when neither existed.
     */
    public ApiResponse<GetOrderResult> removeConfirmationFiles(RequestParameters params) throws FtpException {
        try {

            XpresFtpParameters ftpParams = buildParameters(FtpOperationEnum.getOrder, params, null);

            GetOrderResult res = new GetOrderResult();
            if (fileExists(ftpParams.getRemoteFilePath())) {
                deleteFile(ftpParams.getRemoteFilePath());
            }
            if (fileExists(ftpParams.getEndFilePath())) {
                deleteFile(ftpParams.getEndFilePath());
            }
            res.setStatus(GetOrderResult.STATUS.OK);

            return buildResponse(res);
        } catch (FtpException re) {
            throw re;
        } catch (Exception e) {
            throw new FtpException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    public ApiResponse<GetOrderResult> getSalesDocument(RequestParameters params) throws FtpException {
        try {

            // Replacing currentDate with the regex makes the filename match every timestamped
            // sales file; this also changes the caller's RequestParameters. downloadAll fetches
            // all matches, and their rows are merged before filtering.
            params.setCurrentDate("\\d{17}");
            XpresFtpParameters ftpParams = buildParameters(FtpOperationEnum.salesDocument, params, null);
            Map<String, List<XpresSalesDocument>> maps = downloadAll(ftpParams.getRemotePath(), ftpParams.getRemoteFile(), createCsvConsumer(XpresSalesDocument.class));
            // downloadAll returns null when nothing matched. emptyIfNull turns that into an empty
            // list, so the status becomes SALES_DOC_NOT_FOUND instead of failing.
            List<XpresSalesDocument> rows = MapUtils.emptyIfNull(maps).values().stream().flatMap(Collection::stream).collect(Collectors.toList());

            GetOrderResult res = new GetOrderResult();
            if (CollectionUtils.isNotEmpty(rows)) {
                // PREDICATE SPECIFIC FOR THE METHOD IMPLEMENTATION
                List<XpresSalesDocument> docs = rows.stream().filter(r -> params.getOrderRefs().contains(r.getSaleOrdId())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(docs)) {
                    res.setStatus(GetOrderResult.STATUS.OK);
                    res.setSales(docs);
                } else {
                    res.setStatus(GetOrderResult.STATUS.ORDERID_NOT_FOUND);
                }
            } else {
                res.setStatus(GetOrderResult.STATUS.SALES_DOC_NOT_FOUND);
            }

            return buildResponse(res);
        } catch (FtpException re) {
            throw re;
        } catch (Exception e) {
            throw new FtpException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    public ApiResponse<GetOrderResult> getTrackingDocument(RequestParameters params) throws FtpException {
        try {

            // Same flow as getSalesDocument over tracking files. Rows are matched on sale document
            // id, and no match gives DOCID_NOT_FOUND.
            params.setCurrentDate("\\d{17}");
            XpresFtpParameters ftpParams = buildParameters(FtpOperationEnum.trackingDocument, params, null);
            Map<String, List<XpresTrackingDocument>> maps = downloadAll(ftpParams.getRemotePath(), ftpParams.getRemoteFile(), createCsvConsumer(XpresTrackingDocument.class));
            List<XpresTrackingDocument> rows = MapUtils.emptyIfNull(maps).values().stream().flatMap(Collection::stream).collect(Collectors.toList());

            GetOrderResult res = new GetOrderResult();
            if (CollectionUtils.isNotEmpty(rows)) {
                // PREDICATE SPECIFIC FOR THE METHOD IMPLEMENTATION
                List<XpresTrackingDocument> docs = rows.stream().filter(r -> params.getOrderRefs().contains(r.getSaleDocId())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(docs)) {
                    res.setStatus(GetOrderResult.STATUS.OK);
                    res.setTracking(docs);
                } else {
                    res.setStatus(GetOrderResult.STATUS.DOCID_NOT_FOUND);
                }
            } else {
                res.setStatus(GetOrderResult.STATUS.TRACKING_DOC_NOT_FOUND);
            }

            return buildResponse(res);
        } catch (FtpException re) {
            throw re;
        } catch (Exception e) {
            throw new FtpException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    public ApiResponse<GetOrderResult> getRegistrationDocument(RequestParameters params) throws FtpException {
        try {

            params.setCurrentDate("\\d{17}");
            XpresFtpParameters ftpParams = buildParameters(FtpOperationEnum.registrationDocument, params, null);

            GetOrderResult res = new GetOrderResult();

            // Unlike sales and tracking, only the newest matching file is read, and rows in older
            // files are ignored.
            List<XpresRegistrationDocument> rows = downloadLatest(ftpParams.getRemotePath(), ftpParams.getRemoteFile(), createCsvConsumer(XpresRegistrationDocument.class));
            if (CollectionUtils.isNotEmpty(rows)) {
                // PREDICATE SPECIFIC FOR THE METHOD IMPLEMENTATION
                List<XpresRegistrationDocument> docs = rows.stream().filter(r -> params.getOrderRefs().contains(r.getSaleDocId())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(docs)) {
                    res.setStatus(GetOrderResult.STATUS.OK);
                    res.setRegistration(docs);
                } else {
                    res.setStatus(GetOrderResult.STATUS.DOCID_NOT_FOUND);
                }
            } else {
                res.setStatus(GetOrderResult.STATUS.REG_DOC_NOT_FOUND);
            }

            return buildResponse(res);
        } catch (FtpException re) {
            throw re;
        } catch (Exception e) {
            throw new FtpException(getMethodName(0), context, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Takes the first run of 17 digits in the name, since the lazy .*? lets the earliest run win,
     * and parses it from year down to millisecond. For example, a name like REG_<17 digits>_x.csv
     * yields those digits. A name without such a run is left whole for parsing, and a
     * ParseException is logged and returns null.
     */
    private Date extractDate(FTPFile file) {
        String text = file.getName();
        String timestampPattern = "\\d{17}";
        String timestampString = text.replaceAll(".*?(\\d{17}).*", "$1");
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            return dateFormat.parse(timestampString);
        } catch (ParseException e) {
            logger.error("Failed to parse timestamp from string: " + text);
            return null;
        }
    }

    /**
     * Sorts matching files newest first with the reversed timestamp comparator and downloads only
     * the first one. It returns null when nothing matches, which the caller reports as
     * REG_DOC_NOT_FOUND.
     */
    private <T> T downloadLatest(String dirPath, String wildcard, FtpProvider.DownloadConsumer<T> downloadConsumer) throws Exception {

        List<FTPFile> files = searchFiles(dirPath, wildcard);
        if (CollectionUtils.isNotEmpty(files)) {

            files.sort(Comparator.comparing(this::extractDate).reversed());

            return download(dirPath + files.get(0).getName(), downloadConsumer);
        }

        return null;
    }

    /**
     * Downloads every matching file in one call and returns null when nothing matches.
     */
    private <T> Map<String, T> downloadAll(String dirPath, String wildcard, FtpProvider.DownloadConsumer<T> downloadConsumer) throws Exception {
        List<FTPFile> files = searchFiles(dirPath, wildcard);
        if (CollectionUtils.isNotEmpty(files)) {
            return download(files.stream().map(f -> dirPath + f.getName()).collect(Collectors.toList()), downloadConsumer);
        }

        return null;
    }

    private <T> ApiResponse<T> buildResponse(T responseObj) {
        return new ApiResponse<>(responseObj);
    }

}
