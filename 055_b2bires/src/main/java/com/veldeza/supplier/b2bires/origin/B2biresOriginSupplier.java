/*
 * Produces a b2bires export as a stream for the origin framework. Params come either directly or
 * from a JSON body; an endpoint is built over a per-catalog cache folder, and the type picks the
 * path. "onlyStockAndPrice" writes a pipe-separated temp file that is deleted when the returned
 * stream closes. "full" returns a cached csv if getCacheItem finds one under the key within the
 * duration, otherwise it fills a temp file channel by channel, stores it in the cache and serves
 * the cached copy. Any other type throws.
 */
package com.veldeza.supplier.b2bires.origin;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.company.data.repository.CompanyDataRepository;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.supplier.b2bires.protocol.B2biresProtocol;
import com.veldeza.supplier.b2bires.protocol.B2biresRestEndpointImpl;
import com.veldeza.supplier.origin.OriginResult;
import com.veldeza.supplier.origin.OriginSupplier;
import com.veldeza.supplier.origin.cache.CacheItem;
import com.veldeza.supplier.origin.cache.CacheService;
import com.veldeza.supplier.origin.cache.CacheServiceImpl;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B2biresOriginSupplier implements OriginSupplier {

  /**
   * The logger is registered under B2biresRestEndpointImpl's class, so messages from this class
   * appear under that name.
   */
  private static final Logger logger = LoggerFactory.getLogger(B2biresRestEndpointImpl.class);

  private final int connectTimeout;
  private final int communicationTimeout;
  private final CompanyDataRepository companyDataRepository;

  /**
   * The defaults 60000 and 900000 are passed unchanged to the endpoint's setConnectTimeout and
   * setSocketTimeout.
   */
  public B2biresOriginSupplier(CompanyDataRepository companyDataRepository) {
    this(60_000, 900_000, companyDataRepository);
  }

  public B2biresOriginSupplier(int connectTimeout, int communicationTimeout, CompanyDataRepository companyDataRepository) {
    this.connectTimeout = connectTimeout;
    this.communicationTimeout = communicationTimeout;
    this.companyDataRepository = companyDataRepository;
  }
  
  /**
   * The folder path is the company root for idCompany, then "catalog", then idCatalog, so each
   * catalog has its own cache; the same cache is handed to the endpoint.
   */
  CacheServiceImpl getCacheService(B2biresOriginParams params) {
    String companyRootFolderByCompanyId = CompanyDataRepositorySupplier.getCompanyRootFolderByCompanyId(params.getIdCompany());
    CompanyDataFolder catalogDataFolder = companyDataRepository.resolveCompanyDataFolder(companyRootFolderByCompanyId, "catalog").resolveFolder(params.getIdCatalog());
    return new CacheServiceImpl(catalogDataFolder);
  }


  public OriginResult getOriginAsStream(B2biresOriginParams params) {

    String username = params.getUsername();
    String password = params.getPassword();
    
    // TODO: Do we really need to buildB2biresRestEndpoint even if we could get the data from cache?
    CacheServiceImpl cacheService = getCacheService(params);
    // The endpoint is built before the type is checked, so even an unsupported type builds one
    // before throwing.
    B2biresProtocol restEndpoint = buildB2biresRestEndpoint(username, password, cacheService);

    String type = params.getType();
    
    if ("onlyStockAndPrice".equals(type)) {
      Path tempFile = null;
      try {
        tempFile = Files.createTempFile("B2biresOriginSupplier_" + username + "_" + type + "_", ".csv");
        // deleteOnExit is a fallback; DELETE_ON_CLOSE below removes the file as soon as the caller
        // closes the stream.
        tempFile.toFile().deleteOnExit();

        writeOnlyStockAndPrice(restEndpoint, tempFile);
        // The length is read only after writeOnlyStockAndPrice returns, when its writer has
        // already been closed.
        long length = tempFile.toFile().length();

        return new OriginResult(Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE), length, tempFile.getFileName().toString());
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    } 
    
    if ("full".equals(type)) {
      // The key depends only on username and type, for example user "abc" gives
      // "b2bires_abc_full_csv"; catalogs stay apart because each has its own cache folder.
      String cacheKey = "b2bires_" + username + "_" + type + "_csv";
      
      Duration cacheDuration = params.getDuration();
      
      Optional<CacheItem> cachedResource = cacheService.getCacheItem(cacheKey, cacheDuration);
      if (cachedResource.isPresent()) {
        return toOriginResult(cachedResource.get());
      }
      
      Path tempFile = null;
      try {
        tempFile = Files.createTempFile("B2biresOriginSupplier_" + username + "_" + type + "_", ".csv");
      } catch (IOException ioe) {
        throw new RuntimeException("unable to create temporary file", ioe);
      }

      // createTempFile leaves the file empty, and writeFullInfo only appends, so the output starts
      // with the first channel's header.
      writeFullInfo(restEndpoint, tempFile);
      
      try (InputStream fis = Files.newInputStream(tempFile)) {        
        // The temp file is copied into the cache and the result is served from the cache item,
        // which is why the temp file can be deleted in the finally block whether or not this
        // succeeds.
        CacheItem cacheItem = cacheService.putCacheItem(cacheKey, fis);
        return toOriginResult(cacheItem);
      } catch (IOException ioe) {
        throw new RuntimeException("unable to write to cache item", ioe);
      } finally {
        tempFile.toFile().delete();
      }
    } 

    throw new RuntimeException("b2bires origin type " + type + " not supported");
  }

  /**
   * Size and name come from the cached file; the Optional stream is unwrapped with get, which
   * throws if it is empty.
   */
  private OriginResult toOriginResult(CacheItem cacheItem) {
    CompanyDataFile filePath = cacheItem.getFilePath();
    long length = filePath.getSize();
    return new OriginResult(filePath.getInputStream().get(), length, filePath.getName());
  }

  /**
   * Missing fields become empty strings and a missing type defaults to "full".
   */
  public OriginResult getOriginAsStream(JsonNode jbody) {
    String idCompany = jbody.path("id_company").asText("");
    String idCatalog = jbody.path("id_catalog").asText("");
    String username = jbody.path("username").asText("");
    String password = jbody.path("password").asText("");
    
    String type = jbody.path("type").asText("full");

    B2biresOriginParams params = new B2biresOriginParams(username, password, idCompany, idCatalog, type);
    
    return getOriginAsStream(params);
  }

  /**
   * Numbers each run's thread names, so the first run's worker gets the prefix
   * "b2bires-origin-supplier-0-".
   */
  private static final AtomicInteger seq = new AtomicInteger(); 
  private void writeFullInfo(B2biresProtocol restEndpoint, Path tempFile) {
    List<Integer> channels = restEndpoint.getChannels();

    // Held in an AtomicBoolean so the lambda can read it; only the first channel's header row is
    // written.
    AtomicBoolean appendHeader = new AtomicBoolean(true);
    ExecutorService executor = null;
    try {
      
      ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
          .setNameFormat("b2bires-origin-supplier-" + seq.getAndIncrement() + "-").build();
      // A single worker fetches altre info one channel at a time in list order, overlapping with
      // the main thread downloading articles for earlier channels.
      executor = Executors.newFixedThreadPool(1, namedThreadFactory);
      //Load the altre info of every channel in background
      Map<Integer, Future<Map<String, AltreInfo>>> mapFutureAltreInfo = new LinkedHashMap<>();
      for (Integer canale : channels) {
        Future<Map<String, AltreInfo>> future = executor.submit(() -> restEndpoint.getArticoliAltreInfo(canale));
        mapFutureAltreInfo.put(canale, future);
      }
      
      for (Integer canale : channels) {
        // Append mode keeps rows from earlier channels; each channel opens and closes its own
        // writer.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile.toFile(), true), StandardCharsets.UTF_8))) {
          Map<String, AltreInfo> altreInfoMap = null;
          try {
            // Blocks up to 15 minutes for this channel's background result.
            altreInfoMap = mapFutureAltreInfo.get(canale).get(15, TimeUnit.MINUTES);
          } catch(RuntimeException re) {
            if (!(re.getCause() instanceof TimeoutException)) {
              throw re;
            }
            TimeoutException te = (TimeoutException) re.getCause();
            logger.warn("TimeoutException on getAltreInfo for {}. We will try to load from cache....", canale, te);
            
            altreInfoMap = restEndpoint.getArticoliAltreInfo(canale);
            if (altreInfoMap == null) {
              logger.warn("Unable to load altreInfo for {} from cache after TimeoutException", canale);
              throw re;
            }
            logger.info("altreInfo for {} loaded from cache after TimeoutException", canale);
          }
          // Rejects a null map, since every article lookup below needs it.
          if (altreInfoMap == null) {
            throw new IllegalStateException();
          }
          // Copied into an effectively final variable so the callback lambda can capture it.
          Map<String, AltreInfo> mapArticoloToAltreInfo = altreInfoMap;

          // The endpoint passes the channel's article stream to this callback, which appends
          // converted rows with the channel number as canale to the shared writer.
          restEndpoint.onGetArticoli(canale, is -> {
            B2biresCsvRowConverter.translateFromB2biresToSr(canale.toString(), mapArticoloToAltreInfo, appendHeader.get(), is, bw);
            return null;
          });
        } catch (IOException | ExecutionException | TimeoutException ioe) {
          throw new RuntimeException("error during getArticoli for channel " + canale + " writing to file " + tempFile, ioe);
        }
        // Runs only after a channel completes without error, so later channels skip the header.
        appendHeader.set(false);
      }
      //Do not accept any new tasks. Old ones will execute..
      executor.shutdown();
      //Wait up to 10 minutes to finish all tasks.
      executor.awaitTermination(10, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      // interrupted while waiting: stop and shut the executor down
      Thread.currentThread().interrupt();
      // The interrupt flag is restored before wrapping so callers can still see the interruption.
      throw new RuntimeException("interrupted during getArticoli writing to file " + tempFile, e);
    } finally {
      if (executor != null) {
        // Runs on every exit; after a failure it cancels fetches still queued for later channels.
        executor.shutdownNow();
      }
    }
  }

  /**
   * Writes a header and then one line per distinct codice articolo; each row is preceded by a
   * newline, so the file has no trailing newline.
   */
  private void writeOnlyStockAndPrice(B2biresProtocol restEndpoint, Path tempFile) throws IOException {
    List<Integer> channels = restEndpoint.getChannels();
    
    try (FileWriter fw = new FileWriter(tempFile.toFile())) {
      Set<String> setArticoliAggiunti = new HashSet<>();
      fw.append("CODICE|CANALE|DISPONIBILITA|PREZZO");
      for (Integer channel : channels) {
        Collection<ArticoliDispo> listArticoliDispo = restEndpoint.getArticoliDispo(channel).values();
        for (ArticoliDispo a : listArticoliDispo) {
          // The first occurrence wins: if article X appears in channels 1 and 2, only channel 1's
          // stock and price are written. Order within a channel follows the HashMap's values.
          if (setArticoliAggiunti.contains(a.getCodiceArticolo())) {continue;}
          
          setArticoliAggiunti.add(a.getCodiceArticolo());
          fw.append('\n');
          fw.append(a.getCodiceArticolo());
          fw.append('|');
          fw.append(a.getCanale());
          fw.append('|');
          fw.append("" + a.getDisponibilita());
          fw.append('|');
          // toPlainString avoids exponent notation, so a price of 1E+2 is written as 100.
          fw.append(a.getPrezzo().toPlainString());
        }
      }
    }
  }


  
  
  /**
   * Protected so subclasses can supply a different endpoint; the timeouts come from the
   * constructor.
   */
  protected B2biresProtocol buildB2biresRestEndpoint(String username, String password, CacheService cacheService) {
    B2biresRestEndpointImpl res = new B2biresRestEndpointImpl(username, password, cacheService);
    res.setConnectTimeout(connectTimeout);
    res.setSocketTimeout(communicationTimeout);
    return res;
  }



}
