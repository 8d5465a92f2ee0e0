/*
 * Base for alert rule evaluators: subclasses implement process and use isMatched to test a
 * collected value against an AlertRule. A numeric value is first converted to the rule's metric
 * unit, from kB for sizes or from milliseconds for hours as the conversion notes state. It is then
 * rounded to two decimals and compared with the rule's condition value. A string value is compared
 * by equality only.
 */
package com.company.product.services.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationRequest;
import com.company.product.services.monitoring.alert.core.call.AlertRulesOperationResponse;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractAlertRulesOperationService {

  @Autowired
  @Qualifier("AlerterMonitoring")
  protected Alerter alerter;

  public abstract AlertRulesOperationResponse process(AlertRulesOperationRequest request) throws AlertTemplateServiceException;

  private Double convertValueByMetricUnit(AlertRule.METRIC_UNIT metricUnit, Double value) {
    Double numValue = value;
    // Units not named here leave the value unchanged; MB and MBS share the kB-to-MB divisor.
    switch (metricUnit) {
      case MB:
      case MBS:
        numValue = convertKByteToMB(numValue);
        break;
      case GB:
        numValue = convertKByteToGB(numValue);
        break;
      case TB:
        numValue = convertKByteToTB(numValue);
        break;
      case HOUR:
        numValue = convertMillisecondToHour(numValue);
    }
    return numValue;
  }

  private Double convertKByteToMB(Double value) {
    return value / 1024; // (1 MB = 1024 kB)
  }

  private Double convertKByteToGB(Double value) {
    return value / 1048576; // (1 GB = 1024 * 1024 kB)
  }

  private Double convertKByteToTB(Double value) {
    return value / 1073741824; // (1 TB = 1024 * 1024 * 1024 kB)
  }

  private Double convertMillisecondToHour(Double value) {
    Double result = value / (1000 * 60 * 60); // (1 Hour = 1000 * 60 * 60 ms)
    // Hours are rounded to two decimals here and again in isMatched; for example, 5,400,000 ms
    // gives 1.5.
    result = ((double) Math.round(result * 100)) / 100;
    return result;
  }

  protected Boolean isMatched(AlertRule rule, Double dValue) {
    Double rValue = rule.getConditionVal();
    Double compareValue = convertValueByMetricUnit(rule.getMetricUnit(), dValue);
    // Rounding to two decimals sets the precision for IS: 1536 kB with unit MB gives 1.5, but with
    // GB 1536 / 1048576 ≈ 0.0015, which rounds to 0.0.
    compareValue = ((double) Math.round(compareValue * 100)) / 100;
    switch (rule.getCondition()) {
      case IS:
        return (compareValue.doubleValue() == rValue.doubleValue());
      case ABOVE:
        return (compareValue > rValue);
      case LESS_THAN:
        return (compareValue < rValue);
      // Any condition other than IS, ABOVE or LESS_THAN throws FeatureNotSupportedException.
      default:
        throw new FeatureNotSupportedException("Feature not supported");
    }
  }

  protected Boolean isMatched(AlertRule rule, String sValue) {
    switch (rule.getCondition()) {
      case IS:
        // The string is compared with the text of the rule's metric unit; a null sValue throws
        // NullPointerException.
        return (sValue.equals(rule.getMetricUnit().toString()));
      case IS_NOT:
        return (!sValue.equals(rule.getMetricUnit().toString()));
      // Any condition other than IS or IS_NOT throws FeatureNotSupportedException.
      default:
        throw new FeatureNotSupportedException("Feature not supported");
    }
  }

  protected void logAlertObjectPassedRules(AlertRulesOperationRequest request) {
    alerter.l7info("monitoring.alerthistory.service.data.matched.rule.request", new Object[] { request.toString() });
  }

}
