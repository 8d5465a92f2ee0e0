/*
 * Emulates an MS AD recovery agent in memory, returning fixed instance names, a small directory
 * tree, random property lists and generated user credentials. Every public call first sleeps a
 * random delay. list, getExtendedInfo and recover each create an ItemRecoveryOperation, store it
 * in a lazily created map keyed by its id, fill in its result at once and return the id. Callers
 * then poll getOperationState and getOperationResult with that id and discard it with
 * removeOperation. The session uuid these methods take is only printed, so all sessions share one
 * operation map per emulator instance.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.msad.core.call.ItemInfoRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResult;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

public class MsAdEmulatorOperations {

  /**
   * Returned unchanged by listADInstances for any non-null context.
   */
  private static final String[] EMULATED_INSTANCES = {"AD2008", "AD2008R2", "AD2012", "AD2012R2", "AD2016"};

  /**
   * Operation id to operation; created on first use by getOperations and never shared between
   * emulator instances.
   */
  private Map<String, ItemRecoveryOperation> operations;

  public List<String> listADInstances(AgentSessionContext context) throws RtsItemRecoveryServiceException {
    pause();
    // The null check runs after the pause, so even a rejected call costs the emulated latency; the
    // exception carries no message.
    if (context == null) throw new RtsItemRecoveryServiceException();
    return Arrays.asList(EMULATED_INSTANCES);
  }

  public String list(ListPathRequest request) throws RtsItemRecoveryServiceException {
    System.out.println("list request=" + request);
    pause();
    if (request == null) throw new RtsItemRecoveryServiceException();
    String path = request.getPath();
    ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
    // The operation is registered before any work starts, so a failed listing still leaves a
    // pollable entry marked failed.
    getOperations().put(operation.getId(), operation);
    try {
      operation.setStarted();
      // A null list mode makes the switch throw NullPointerException, which the catch turns into a
      // failed operation and a wrapped exception.
      switch (request.getListMode()) {
        case FS_ROOT:
          listRootFilesystem(path, operation);
          break;
        case APP_ROOT:
          createRootNode(path, operation);
          break;
        case APP_CONTENTS:
          createContentNode(path, operation);
          break;
        case NORMAL:
          createItemList(path, operation, request.getListFilter());
          break;
        // An unmatched mode sets no result, yet the operation is still marked succeeded.
        default:
          break;
      }
      operation.setSucceeded();
      return operation.getId();
    } catch (Throwable t) {
      operation.setFailed();
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  private void listRootFilesystem(String path, ItemRecoveryOperation operation) {
     System.out.println("getOperationResult::listRootFilesystem Path ='" + path + "' operation="
         + operation);
    pause();
    // FS_ROOT listings always succeed with a null result.
    operation.setResult(null);
  }

  /**
   * Returns the stored result, which can be null for FS_ROOT or unmatched list modes.
   */
  public Result getOperationResult(String uuid, String operationId) throws RtsItemRecoveryServiceException {
    System.out.println("getOperationResult::SessionId = " + uuid);
    pause();
    if (getOperations().containsKey(operationId)) {
      try {
        ItemRecoveryOperation operation = (ItemRecoveryOperation) getOperations().get(operationId);
        Result operationResult = operation.getResult();
        return operationResult;
      } catch (Throwable t) {
        throw new RtsItemRecoveryServiceException(t);
      }
    }
    // An unknown operation id yields null here, whereas getOperationState throws for the same
    // case.
    return null;
  }

  /**
   * Only two ids produce items: the domain root gives 14 children, and the Users container gives 2
   * only under the NORMAL filter. Every other id returns an empty list that still reports OK. The
   * domain root is reached because createContentNode lists an item with the id "DC=zen,DC=local".
   */
  private void createItemList(String path, ItemRecoveryOperation operation, FlrConstants.LIST_FILTER listFilter) {
    String id = getItemId(path);
    List<RestorableItem> itemList = new ArrayList<>();
    switch (id) {
      case "DC=zen,DC=local":
        itemList.add(new MsAdItem("DN=Builtin,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Builtin-Domain", "Builtin", ""));
        itemList.add(new MsAdItem("OU=Computers,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Container", "Computers", "Default container for upgraded computer accounts"));
        itemList.add(new MsAdItem("OU=Domain Controllers,DC=zen,DC=local", MsAdItem.TYPE.OU, "Organizational-Unit", "Domain Controllers", ""));
        itemList.add(new MsAdItem("DN=DomainDnsZones,DC=zen,DC=local", MsAdItem.TYPE.DOMAIN, "Domain-DNS", "DomainDnsZones", ""));
        itemList.add(new MsAdItem("DN=ForeignSecurityPrincipals,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Container", "ForeignSecurityPrincipals", ""));
        itemList.add(new MsAdItem("DN=ForestDnsZones,DC=zen,DC=local", MsAdItem.TYPE.DOMAIN, "Domain-DNS", "ForestDnsZones", ""));
        itemList.add(new MsAdItem("DN=Infrastructure,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Infrastructure-Update", "Infrastructure", ""));
        itemList.add(new MsAdItem("DN=LostAndFound,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Lost-And-Found", "LostAndFound", ""));
        itemList.add(new MsAdItem("DN=Managed Service Accounts,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Container", "Managed Service Accounts", ""));
        itemList.add(new MsAdItem("DN=NTDS Quotas,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "ms-DS-Quota-Container", "NTDS Quotas", ""));
        itemList.add(new MsAdItem("DN=Program Data,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Container", "Program Data", ""));
        itemList.add(new MsAdItem("DN=System,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Container", "System", ""));
        itemList.add(new MsAdItem("DN=TPM Devices,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "ms-TPM-Information-Objects-Container", "TPM Devices", ""));
        itemList.add(new MsAdItem("DN=Users,DC=zen,DC=local", MsAdItem.TYPE.EX_CONTAINER, "Container", "Users", ""));
        break;
      case "DN=Users,DC=zen,DC=local":
        if (listFilter == FlrConstants.LIST_FILTER.NORMAL) {
          itemList.add(new MsAdItem("DN=Administrator,DN=Users,DC=zen,DC=local", MsAdItem.TYPE.USER, "User", "Administrator", ""));
          itemList.add(new MsAdItem("DN=Admin Group,DN=Users,DC=zen,DC=local", MsAdItem.TYPE.GROUP, "Group", "Admin Group", ""));
        }
        break;
      default:
        break;
    }
    RestorableItem[] list = itemList.toArray(new RestorableItem[itemList.size()]);
    // The final argument is the item count, so an empty listing reports 0.
    FlrSessionListResult listResult = new FlrSessionListResult(list, path, true, true, FlrConstants.LIST_RESULT.OK, null, null, list.length);
    operation.setResult(listResult);
  }

  /**
   * The id is the last "/" segment, trimmed. For example, "/zen.local/ DC=zen,DC=local" yields
   * "DC=zen,DC=local". A trailing slash is ignored because split drops trailing empty strings. A
   * path of only "/" produces an empty array and an ArrayIndexOutOfBoundsException, which list
   * reports as a failed operation.
   */
  private String getItemId(String path) {
    String[] pathArray = path.split("/");
    return pathArray[pathArray.length - 1].trim();
  }

  /**
   * Lists exactly one domain item, whose id is the key createItemList expands.
   */
  private void createContentNode(String path, ItemRecoveryOperation operation) {
    ApplicationItem[] items = new ApplicationItem[1];
    items[0] = new MsAdItem("DC=zen,DC=local", MsAdItem.TYPE.DOMAIN, "Domain-DNS", "zen.local", "");
    FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) items, path, true, true, FlrConstants.LIST_RESULT.OK, null, null, items.length);
    operation.setResult(listResult);
  }

  /**
   * Lists a single ntds.dit file under a fixed path; the third boolean differs from the other
   * listings.
   */
  private void createRootNode(String path, ItemRecoveryOperation operation) {
    FlrFile[] files = new FlrFile[1];
    files[0] = new FlrFile("ntds.dit", "/43b07ba0-69c8-4112-bca4-e38011b6858b/34b9babb-6fd2-4621-9745-5ae2f189988f/Windows/NTDS", 16793600l, 1526302617L);
    FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) files, path, true, false, FlrConstants.LIST_RESULT.OK, null, null, files.length);
    operation.setResult(listResult);
  }

  /**
   * Only the session UUID is read from the request; the property list is random and does not
   * depend on the requested path.
   */
  public String getExtendedInfo(ItemInfoRequest request) throws RtsItemRecoveryServiceException {
    System.out.println("getExtendedInfo::SessionId = " + request.getSessionUuid());
    pause();
    try {
      ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
      getOperations().put(operation.getId(), operation);
      OlrCollectExtendedInfoResult result = createPropertyList();
      // Unlike list, the operation is never marked started. It is stored in the map before its
      // result is set and is reported as one item found.
      operation.setResult(result).setSucceeded().setFound(1);
      return operation.getId();
    } catch (Throwable t) {
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  /**
   * Produces 7 fixed properties followed by 0 to 199 random ones. Random names are 2 to 41 letters
   * long and random values 5 to 1004 letters. The list capacity of count + 10 covers the fixed
   * entries.
   */
  private OlrCollectExtendedInfoResult createPropertyList() {
    Random random = new Random();
    int count = random.nextInt(200);
    List<Property> properties = new ArrayList<>(count + 10);
    properties.add(new Property("distinguishedname", "CN=Palo Alto,CN=Users,DC=contoso.com"));
    properties.add(new Property("memberof", "CN=Administrator,CN=Users,CN=Domain Administrator"));
    properties.add(new Property("countrycode", "0"));
    properties.add(new Property("phone", "+1234456890"));
    properties.add(new Property("firstname", "CN=John"));
    properties.add(new Property("lastnamem", "CN=Smith"));
    properties.add(new Property("html", "<b>bold font</b>"));
    for (int i = 0; i < count; i++) {
      String value = RandomStringUtils.randomAlphabetic(5 + random.nextInt(1000));
      String propName = RandomStringUtils.randomAlphabetic(2 + random.nextInt(40));
      Property property = new Property(propName, value);
      properties.add(property);
    }
    return new OlrCollectExtendedInfoResult(new ItemExtendedInfo(properties));
  }

  public boolean removeOperation(String uuid, String operationId) {
    System.out.println("removeOperation::SessionId = " + uuid + "; OperationId = " + operationId);
    pause();
    if (getOperations().containsKey(operationId)) {
      getOperations().remove(operationId);
      // Returns true only if an entry with that id existed and was removed.
      return true;
    }
    return false;
  }

  public OperationStatus getOperationState(String uuid, String operationId) throws RtsItemRecoveryServiceException {
    System.out.println("getOperationState::SessionId = " + uuid + "; OperationId = " + operationId);
    pause();
    if (getOperations().containsKey(operationId)) {
      ItemRecoveryOperation operation = (ItemRecoveryOperation) getOperations().get(operationId);
      return new OperationStatus(operation);
    }
    // Unknown ids fail with a localized message instead of returning null.
    throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.operation.not.list"));
  }

  /**
   * Raw HashMap, so the callers cast the values they get back to ItemRecoveryOperation.
   */
  private Map getOperations() {
    if (operations == null) {
      operations = new HashMap();
    }
    return operations;
  }

  // Sleeps a random 100-600 ms to emulate agent latency
  private void pause() {
    long x = 100;
    long y = 600;
    Random r = new Random();
    // nextDouble is in [0, 1), so the delay falls in [100, 600) ms; a draw of 0.5 gives 100 + 0.5
    // * 500 = 350 ms.
    long period = x + (long) (r.nextDouble() * (y - x));
    Utils.sleepPeacefully(period);
  }

  /**
   * The 62-character pool from which randomAlphaNumeric draws each character.
   */
  private static final String ALPHA_NUMERIC_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  /**
   * Ignores everything in the request except the printed session UUID and always returns the same
   * shape of result.
   */
  public String recover(MsAdItemRecoveryRequest request) throws RtsItemRecoveryServiceException {
    System.out.println("recover::SessionId = " + request.getSessionUuid());
    pause();
    ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
    getOperations().put(operation.getId(), operation);
    try {
      operation.setStarted();
      // Fills 500 users named "User0" through "User499", each with an 8-character random password
      // from the pool.
      MsAdUserInfo[] msAdUserInfos = new MsAdUserInfo[500];
      for (int i=0; i<500; i++) {
        msAdUserInfos[i] = new MsAdUserInfo("User" + i, randomAlphaNumeric(8));
      }
      MsAdItemRecoveryResult result = new MsAdItemRecoveryResult(msAdUserInfos);
      operation.setResult(result);
      operation.setSucceeded();
      return operation.getId();
    } catch (Throwable t) {
      operation.setFailed();
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  private String randomAlphaNumeric(int count) {
    StringBuilder builder = new StringBuilder();
    while (count-- != 0) {
      // Math.random() * 62 truncates to an index from 0 to 61, so every pool character can be
      // chosen; a count of 0 returns "".
      int character = (int)(Math.random()*ALPHA_NUMERIC_STRING.length());
      builder.append(ALPHA_NUMERIC_STRING.charAt(character));
    }
    return builder.toString();
  }
}
