/*
 * Looks up this installation's country code through an IP lookup service and filters lead buttons
 * by their allowed geo locations. collect stores the code once per shared context. lookupIp reads
 * the lookup URL from the product update info, performs an HTTP GET, parses the JSON reply and
 * caches it in a static field, so later contexts reuse the first successful result. validate
 * rejects a present but empty geo-location list, and match accepts buttons with no list or whose
 * list contains the code.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.ProductQualifiedLeadServiceException;
import com.company.product.services.home.pql.core.call.IpLookupResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.home.updateCheck.UpdateCheckService;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GeoLocationProcessingStrategy implements ProcessingStrategy {

   @Override
   public Pair<Boolean, String> validate(Object obj) {
      if (obj == null || !(obj instanceof ProductQualifiedLeadButtonResponse)) {
         return new ImmutablePair<>(true, "");
      }

      ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
      boolean result = true;
      String reason = "";

      // A button without geo locations is valid; only a present but empty list fails, with a
      // localized reason naming the button.geoLocations field.
      if (button.hasGeoLocations()) {
         PqlList locationList = button.getGeoLocations();
         if(locationList.isEmpty()){
            reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.geoLocations");
            result = false;
         }
      }

      return new ImmutablePair<>(result, reason);
   }


   @Override
   public void collect(Map<String, Object> context) throws Exception {
      if (!context.containsKey(GEO_LOCATION)) {
         IpLookupResponse resp = lookupIp();
         // A lookup failure propagates out of collect as an exception, and nothing is stored under
         // GEO_LOCATION.
         final String countryCode = resp.getCountryCode();

         context.put(GEO_LOCATION, countryCode);
      }
   }


   @Override
   public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
      final String countryCode = (String) context.get(GEO_LOCATION);

      if (obj == null || !(obj instanceof ProductQualifiedLeadButtonResponse)) {
         return new ImmutablePair<>(true, "");
      }

      ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;

      // No list means no restriction; otherwise the button matches only when its list contains the
      // country code that collect stored.
      Boolean result = !button.hasGeoLocations() || button.getGeoLocations().contains(countryCode);
      String reason = result ? "" : Lang.get("services.refine.product.qualified.lead.geo.location.not.match", button.getGeoLocations());

      return new ImmutablePair<>(result, reason);
   }


   private IpLookupResponse lookupIp() throws Exception {
      // Once a result is cached, no further HTTP call is made; a failed lookup leaves the cache
      // null, so the next call tries again.
      if (ipLookupResponse != null) {
         // Reuse the lookup result cached by an earlier call
         return ipLookupResponse;
      }

      CloseableHttpClient httpClient = null;
      HttpGet httpGet = null;
      try {
         // 1. Create custom httpclient instances
         // NOTE: ssl validation disabled in dev mode only
         httpClient = HttpClientUtils.createHttpClient(10000, 60000, 60000, !VersionService.isProductionMode());

         // 2. Read product update and IP look up url
         ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(true);
         // The IP lookup URL is read from the product update info each time a fresh lookup is
         // needed.
         httpGet = new HttpGet(updateCheckResponse.getIpLookupUrl());

         // 3. Execute http rest call. Automatic closing of response
         try (CloseableHttpResponse response = httpClient.execute(httpGet)) {

            HttpEntity responseEntity = response.getEntity();

            // Any status other than 200 throws with the code and reason phrase, for example "503:
            // Service Unavailable"; the ##### pattern prints the code without grouping separators.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
               String reason = MessageFormat.format("{0,number,#####}: {1}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
               throw new ProductQualifiedLeadServiceException(reason);
            }

            // A missing entity is handled like an empty reply and raises the localized
            // empty-response exception.
            String responseText = responseEntity != null ? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8) : null;
            if (responseText == null) {
               throw new ProductQualifiedLeadServiceException(Lang.get("services.update.check.empty.response"));
            }

            // Caches the parsed reply before returning it; only a 200 reply with a body reaches
            // this point.
            ipLookupResponse = gson.fromJson(responseText, IpLookupResponse.class);

            return ipLookupResponse;
         }
      }
      finally {
         // Cleanup runs on success and on every exception; abort and close errors are reported to
         // the alerter and not rethrown, so they never replace the method's own result or
         // exception.
         if (httpGet != null) {
            try {
               httpGet.abort();
            } catch (Exception e) {
               alerter.error(e);
            }
         }

         if (httpClient != null) {
            try {
               httpClient.close();
            } catch (IOException e) {
               alerter.error(e);
            }
         }
      }
   }


   //--- Injected Services ---

   @Autowired @Qualifier("AlerterMain")
   private Alerter alerter;


   @Autowired
   private UpdateCheckService updateCheckService;


   private static final String GEO_LOCATION = "geolocation";

   /**
    * Static and volatile, so all instances share the cached lookup and a value written by one
    * thread is visible to others.
    */
   private static volatile IpLookupResponse ipLookupResponse = null;

   private Gson gson = SerializationUtils.getSharedGsonInstance();
}
