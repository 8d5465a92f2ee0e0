/*
 * Checks a Backblaze B2 key pair against the authorize-account call and builds a connection
 * response describing the account's S3-compatible endpoint and its certificate. connect fetches
 * the account JSON, checks the key's capabilities, derives endpoint and region from s3ApiUrl,
 * fetches the endpoint's X.509 certificate, and copies its fields plus fingerprint, pinned key and
 * region into the DTO. Every failure is logged to the discovery alerter and rethrown as a
 * client-service exception whose localized message is chosen from the root cause.
 */
package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeClientServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeInsufficientPermissionsException;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeDiscoveryUtils;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.cert.X509Certificate;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BackblazeClientService {

  @Qualifier("AlerterDiscovery")
  private final Alerter alerter;

  public BackblazeClientService(@Qualifier("AlerterDiscovery") Alerter alerter) {
    this.alerter = alerter;
  }

  public ConnectBackblazeResponseDto connect(final String keyId, final String applicationKey,
                                             final String name)
      throws BackblazeClientServiceException {
    try {
      String jsonResult = BackblazeDiscoveryUtils.getBackblazeAccountInfo(
          "https://api.backblazeb2.com/b2api/v2/b2_authorize_account", keyId, applicationKey);
      // getAsJsonObject throws when the response is not a JSON object, and that failure is
      // reported through the catch below like any other.
      JsonElement element = JsonParser.parseString(jsonResult).getAsJsonObject();
      JsonObject jsonObj = element.getAsJsonObject();

      // Thrown inside the try so the catch below can map it to the insufficient-credentials
      // message.
      if (!isKeyAccessible(jsonObj)) {
        throw new BackblazeInsufficientPermissionsException();
      }

      Pair<String, String> apiInfo = getApiInfoS3Compatible(jsonObj);
      String endPoint = apiInfo.getOne();
      String region = apiInfo.getTwo();
      X509Certificate cert = BackblazeDiscoveryUtils.getCertificate(endPoint);

      // Without a certificate an empty DTO is returned: none of the setters below run, so
      // available, region and fingerprint stay unset.
      if (cert == null) {
        return new ConnectBackblazeResponseDto();
      }

      String pinnedKey = BackblazeDiscoveryUtils.getPinnedKey(cert);
      String fingerPrint = BackblazeDiscoveryUtils.getFingerprintSha256(cert);
      ConnectBackblazeResponseDto responseDto = new ConnectBackblazeResponseDto();
      handleCertResponse(responseDto, cert);

      responseDto
          .setFingerprint(fingerPrint)
          .setPinnedKey(pinnedKey)
          .setRegion(region)
          .setAvailable(true);

      return responseDto;

    } catch (Throwable t) {
      // The branches below are tested in order, so a root cause matching both the connection test
      // and an authorization test gets the connection message; only that message names the item.
      alerter.error(t);
      Throwable rootCause = Utils.getRootCause(t);

      if (Utils.isConnectionException(rootCause)) {
        throw new BackblazeClientServiceException(
            Lang.get(
                "backblaze.event.di.update.failed.internet.connection",
                name
            )
        );

      } else if (rootCause instanceof BackblazeInsufficientPermissionsException
          || BackblazeUtils.isInsufficientPermissionsException(rootCause)) {
        throw new BackblazeClientServiceException(
            Lang.get(
                "backblaze.event.di.update.failed.credentials.insufficient"
            )
        );
      } else if (BackblazeUtils.isNotAuthorizedException(rootCause)) {
        throw new BackblazeClientServiceException(
            Lang.get(
                "backblaze.event.di.update.failed.credentials.incorrect"
            )
        );
      } else {
        // Anything unclassified falls here, with the root cause's description embedded in the
        // message.
        throw new BackblazeClientServiceException(
            Lang.get(
                "backblaze.event.di.update.failed.other",
                Utils.getDescription(rootCause)
            )
        );
      }
    }
  }

  /**
   * Verify that the key has all required account capabilities.
   *
   * @param jsonObj json info
   * @return true if allowed, false if not
   */
  private boolean isKeyAccessible(JsonObject jsonObj) {
    // With no allowed object the key counts as accessible; otherwise every entry of
    // ACCOUNT_CAPABILITIES must appear in allowed.capabilities, and the first missing one returns
    // false.
    if (jsonObj.get("allowed") != null) {
      Gson gson = new Gson();
      JsonObject allowedObj = jsonObj.get("allowed").getAsJsonObject();
      JsonArray capArray = allowedObj.get("capabilities").getAsJsonArray();
      // The raw List type yields String elements for JSON string values, which is what contains
      // compares against.
      List<String> capList = gson.fromJson(capArray, List.class);

      for (String cap : BackblazeConstants.ACCOUNT_CAPABILITIES) {
        if (!capList.contains(cap)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Retrieve the S3 endpoint and its region.
   *
   * @param jsonObj json info
   * @return pair of Backblaze endpoint and region
   */
  private Pair<String, String> getApiInfoS3Compatible(JsonObject jsonObj) {
    // Without s3ApiUrl both values stay empty, and connect then asks for the certificate of an
    // empty endpoint.
    String endPoint = "";
    String region = "";

    if (jsonObj.get("s3ApiUrl") != null) {
      endPoint = jsonObj.get("s3ApiUrl").getAsString();
      region = endPoint.split("\\.")[1];
    }

    return new ImmutablePair<>(endPoint, region);
  }

  /**
   * Copies validity window, issuer and subject names, encoded public key, signature algorithm name
   * and OID, raw signature and version; connect adds fingerprint, pinned key and region
   * afterwards.
   */
  private void handleCertResponse(ConnectBackblazeResponseDto responseDto, X509Certificate cert) {
    responseDto
        .setValidFrom(cert.getNotBefore())
        .setValidTo(cert.getNotAfter())
        .setIssuedBy(cert.getIssuerDN().getName())
        .setIssuedFor(cert.getSubjectDN().getName())
        .setPublicKey(cert.getPublicKey().getEncoded())
        .setCertificateSignatureAlgorithm(cert.getSigAlgName())
        .setSignature(cert.getSignature())
        .setVersionNumber(String.valueOf(cert.getVersion()))
        .setSignatureAlgorithmId(cert.getSigAlgOID());
  }

}
