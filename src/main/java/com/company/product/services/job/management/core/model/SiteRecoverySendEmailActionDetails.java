/*
 * Persists a send-email action: recipient strings, subject, body, and an ordered list of
 * attachment rows that it owns. Attachment rows are saved, updated and deleted together with this
 * parent.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.OrderBy;

@Entity
@Table(name = "SiteRecoverySendEmailActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoverySendEmailActionDetails
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Column(name = "ToEmails")
	private String toEmails;

	@Column(name = "CcEmails")
	private String ccEmails;

	@Column(name = "Subject")
	private String subject;

	@Column(name = "MessageBody")
	private String messageBody;

	/**
	 * Cascade ALL with orphanRemoval means that dropping an attachment from this list deletes its
	 * row on flush. The non-null foreign key column lives in the attachment table, and the list
	 * loads eagerly, sorted by attachment Id ascending.
	 */
	@OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "SiteRecoverySendEmailActionDetailsId", nullable = false)
	@OrderBy(clause = "Id ASC")
	private List<SiteRecoverySendEmailActionDetailsAttachment> attachments;

	public Long getId()
	{
		return id;
	}

	public SiteRecoverySendEmailActionDetails setId(Long id)
	{
		this.id = id;
		return this;
	}

	public String getToEmails()
	{
		return toEmails;
	}

	public SiteRecoverySendEmailActionDetails setToEmails(String toEmails)
	{
		this.toEmails = toEmails;
		return this;
	}

	public String getCcEmails()
	{
		return ccEmails;
	}

	public SiteRecoverySendEmailActionDetails setCcEmails(String ccEmails)
	{
		this.ccEmails = ccEmails;
		return this;
	}

	public String getSubject()
	{
		return subject;
	}

	public SiteRecoverySendEmailActionDetails setSubject(String subject)
	{
		this.subject = subject;
		return this;
	}

	public String getMessageBody()
	{
		return messageBody;
	}

	public SiteRecoverySendEmailActionDetails setMessageBody(String messageBody)
	{
		this.messageBody = messageBody;
		return this;
	}

	public List<SiteRecoverySendEmailActionDetailsAttachment> getAttachments()
	{
		return attachments;
	}

	public SiteRecoverySendEmailActionDetails setAttachments(List<SiteRecoverySendEmailActionDetailsAttachment> attachments)
	{
		// With orphanRemoval, Hibernate expects a loaded entity's collection to be changed in
		// place, so swapping in a new list on a managed instance can make the flush fail.
		this.attachments = attachments;
		return this;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		// Leaves out the message body and the attachments, printing only the id, recipients and
		// subject.
		sb.append("SiteRecoverySendEmailActionDetails").append("{\n id=").append(id);
		sb.append(",\n toEmails=").append(toEmails);
		sb.append(",\n ccEmails=").append(ccEmails);
		sb.append(",\n subject=").append(subject);
		sb.append('}');
		return sb.toString();
	}
}
