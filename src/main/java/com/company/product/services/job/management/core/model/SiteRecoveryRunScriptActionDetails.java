/*
 * Persists the settings for one run-script action: which kind of machine to run on, how to reach
 * it, the script path and the credentials to use. Each setter returns the same instance so calls
 * can be chained, and toString prints every field but hides the password's value.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "SiteRecoveryRunScriptActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryRunScriptActionDetails
{
	public enum TARGET_TYPE
	{
		THIS_SERVER, REMOTE_WINDOWS_SERVER, REMOTE_LINUX_SERVER, VMWARE_VM, HYPERV_VM, EC2_INSTANCE
	}

	/**
	 * With IDENTITY generation the database supplies the key on insert, so a new instance has a
	 * null id until it is persisted, unless setId was called.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Required by the column. The other target fields are all optional at the column level, so
	 * which of them a given target type needs is not enforced here.
	 */
	@Basic
	@Column(name = "TargetType", nullable = false)
	private TARGET_TYPE targetType;

	@Basic(optional = true)
	@Column(name = "TargetVid", nullable = true)
	private String targetVid;

	@Basic(optional = true)
	@Column(name = "TargetIpHostname", nullable = true)
	private String targetIpHostname;

	@Basic
	@Column(name = "ScriptPath", nullable = false)
	private String scriptPath;

	@Basic(optional = true)
	@Column(name = "CredentialVid", nullable = true)
	private String credentialVid;

	@Basic(optional = true)
	@Column(name = "Username", nullable = true)
	private String username;

	@Basic(optional = true)
	@Column(name = "Password", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String password;

	/**
	 * Uses the wrapper type so an absent port can be stored as null.
	 */
	@Basic(optional = true)
	@Column(name = "SshPort", nullable = true)
	private Integer sshPort;

	public Long getId()
	{
		return id;
	}

	public SiteRecoveryRunScriptActionDetails setId(Long id)
	{
		this.id = id;
		return this;
	}

	public TARGET_TYPE getTargetType()
	{
		return targetType;
	}

	public SiteRecoveryRunScriptActionDetails setTargetType(TARGET_TYPE targetType)
	{
		this.targetType = targetType;
		return this;
	}

	public String getTargetVid()
	{
		return targetVid;
	}

	public SiteRecoveryRunScriptActionDetails setTargetVid(String targetVid)
	{
		this.targetVid = targetVid;
		return this;
	}

	public String getTargetIpHostname()
	{
		return targetIpHostname;
	}

	public SiteRecoveryRunScriptActionDetails setTargetIpHostname(String targetIpHostname)
	{
		this.targetIpHostname = targetIpHostname;
		return this;
	}

	public String getScriptPath()
	{
		return scriptPath;
	}

	public SiteRecoveryRunScriptActionDetails setScriptPath(String scriptPath)
	{
		this.scriptPath = scriptPath;
		return this;
	}

	public String getCredentialVid()
	{
		return credentialVid;
	}

	public SiteRecoveryRunScriptActionDetails setCredentialVid(String credentialVid)
	{
		this.credentialVid = credentialVid;
		return this;
	}

	public String getUsername()
	{
		return username;
	}

	public SiteRecoveryRunScriptActionDetails setUsername(String username)
	{
		this.username = username;
		return this;
	}

	public String getPassword()
	{
		return password;
	}

	public SiteRecoveryRunScriptActionDetails setPassword(String password)
	{
		this.password = password;
		return this;
	}

	public Integer getSshPort()
	{
		return sshPort;
	}

	public SiteRecoveryRunScriptActionDetails setSshPort(Integer sshPort)
	{
		this.sshPort = sshPort;
		return this;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("SiteRecoveryRunScriptActionDetails").append("{\n id=").append(id);
		sb.append(",\n targetType=").append(targetType);
		sb.append(",\n targetVid=").append(targetVid);
		sb.append(",\n targetIpHostname=").append(targetIpHostname);
		sb.append(",\n scriptPath=").append(scriptPath);
		sb.append(",\n credentialVid=").append(credentialVid);
		sb.append(",\n sshPort=").append(sshPort);
		sb.append(",\n username=").append(username);
		// Only the password's presence is shown: null gives [<null string>], an empty string gives
		// [<empty string>], and any other value, such as abc, gives [*****].
		sb.append(",\n password=").append('[').append(password == null ? "<null string>" : password.isEmpty() ? "<empty string>" : "*****").append(']');
		sb.append('}');
		return sb.toString();
	}
}
