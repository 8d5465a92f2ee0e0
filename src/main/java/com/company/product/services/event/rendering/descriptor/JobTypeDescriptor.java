/*
 * Holds message keys that describe one kind of job and turns each of them into localized text
 * through Lang.get, capitalized when asked. Callers get a descriptor built by a rendering
 * integration and pick the wording they need: the name, the action in present or past form, the
 * process, the objects, disks, snapshot, storage or host involved, or the full job type name.
 */
package com.company.product.services.event.rendering.descriptor;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;

import org.springframework.util.StringUtils;

public class JobTypeDescriptor {

    /**
     * Each field is a key for Lang.get, not display text. The fields are package-visible, so
     * classes in this package can change them after construction.
     */
    String keyName;
    String keyFullName;
    String keyAction;
    String keyProcess;
    String keyPastAction;
    String keySourceObject;
    String keyTargetObject;
    String keySourceDisk;
    String keyTargetDisk;
    String keySnapshot;
    String keyStorage;
    String keyHost;

    /**
     * Takes twelve strings by position, in the order the fields are declared, so swapped arguments
     * give wrong wording without raising any error. keyStorage and keyHost may be null when a job
     * type has no storage or host wording.
     */
    public JobTypeDescriptor(String keyName, String keyFullName, String keyAction, String keyProcess, String keyPastAction,
                             String keySourceObject, String keyTargetObject, String keySourceDisk, String keyTargetDisk, String keySnapshot,
                             String keyStorage, String keyHost) {
        this.keyName = keyName;
        this.keyFullName = keyFullName;
        this.keyAction = keyAction;
        this.keyProcess = keyProcess;
        this.keyPastAction = keyPastAction;
        this.keySourceObject = keySourceObject;
        this.keyTargetObject = keyTargetObject;
        this.keySourceDisk = keySourceDisk;
        this.keyTargetDisk = keyTargetDisk;
        this.keySnapshot = keySnapshot;
        this.keyStorage = keyStorage;
        this.keyHost = keyHost;
    }

    public String getName(boolean capitalize) {
        // With capitalize set, Spring's StringUtils.capitalize upper-cases only the first
        // character, so a translation "backup job" becomes "Backup job".
        return capitalize ? StringUtils.capitalize(Lang.get(keyName)) : Lang.get(keyName);
    }

    public String getAction(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keyAction)) : Lang.get(keyAction);
    }

    public String getProcess(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keyProcess)) : Lang.get(keyProcess);
    }

    public String getPastAction(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keyPastAction)) : Lang.get(keyPastAction);
    }

    public String getSourceObject(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keySourceObject)) : Lang.get(keySourceObject);
    }

    public String getTargetObject(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keyTargetObject)) : Lang.get(keyTargetObject);
    }

    public String getSourceDisk(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keySourceDisk)) : Lang.get(keySourceDisk);
    }

    public String getTargetDisk(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keyTargetDisk)) : Lang.get(keyTargetDisk);
    }

    public String getSnapshot(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keySnapshot)) : Lang.get(keySnapshot);
    }

    public String getStorage(boolean capitalize) {
        // A null storage key makes this throw instead of looking up a null key. Only this getter
        // and getHost have such a check.
        if (keyStorage == null) throw new FeatureNotSupportedException();
        return capitalize ? StringUtils.capitalize(Lang.get(keyStorage)) : Lang.get(keyStorage);
    }

    public String getHost(boolean capitalize) {
        // Same null check as getStorage, applied to the host key.
        if (keyHost == null) throw new FeatureNotSupportedException();
        return capitalize ? StringUtils.capitalize(Lang.get(keyHost)) : Lang.get(keyHost);
    }

    /**
     * Reads keyFullName rather than keyName, so it can return a longer label than getName.
     */
    public String getJobTypeName(boolean capitalize) {
        return capitalize ? StringUtils.capitalize(Lang.get(keyFullName)) : Lang.get(keyFullName);
    }


}
