/*
 * Persists one email attachment as a pair of names, the original name and a separate file name.
 * The row's link to its email action is a foreign key column written by the parent's mapping, and
 * this class holds no reference back to it.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SiteRecoverySendEmailActionDetailsAttachments")
@Access(AccessType.FIELD)
public class SiteRecoverySendEmailActionDetailsAttachment
{
	/**
	 * Generated on insert; the parent lists its attachments in ascending order of this key.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Column(name = "OriginalName")
	private String originalName;

	@Column(name = "FileName")
	private String fileName;

	public Long getId()
	{
		return id;
	}

	public SiteRecoverySendEmailActionDetailsAttachment setId(Long id)
	{
		this.id = id;
		return this;
	}

	public String getOriginalName()
	{
		return originalName;
	}

	public SiteRecoverySendEmailActionDetailsAttachment setOriginalName(String originalName)
	{
		this.originalName = originalName;
		return this;
	}

	public String getFileName()
	{
		return fileName;
	}

	public SiteRecoverySendEmailActionDetailsAttachment setFileName(String fileName)
	{
		this.fileName = fileName;
		return this;
	}
}
