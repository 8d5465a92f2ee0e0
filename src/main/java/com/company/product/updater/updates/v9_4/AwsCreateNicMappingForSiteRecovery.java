/*
 * Adds a default network interface record to the savepoints of a site-recovery source image and
 * links each new interface to its action through a component-mapping row, first for failover
 * action details and then for failback action details. execute copies every qualifying action row
 * into a map keyed by row id, using toMap. For each row it resolves the target vids to cloud
 * identifiers through the lookup tables. It then walks the image's savepoints newest first and
 * calls createSavepointNicInFailoverAction or createSavepointNicInFailbackAction for each
 * savepoint whose NIC query finds no row or a zero id. Both passes share one JDBC connection, and
 * any exception ends the change as a CustomChangeException.
 */
package com.company.product.updater.updates.v9_4;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Holds no fields, so all working state lives in the locals of execute and is passed to the
 * helpers as arguments.
 */
public class AwsCreateNicMappingForSiteRecovery extends AbstractCustomTaskChange {


	/**
	 * The failover half and the failback half run the same algorithm over parallel tables and
	 * differ only in the table names and the helper they call, so a change to one half needs the
	 * matching change in the other.
	 */
	@Override
	public void execute(Database database) throws CustomChangeException {

		try {
			log("Create NIC mapping for SR's failover actions");
			// The Liquibase connection is unwrapped to a plain JDBC Connection so that prepareCall
			// and prepareStatement with generated keys can be used on it, and every statement
			// below runs on it.
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			CallableStatement selectFailoverActionDetailsObjects = conn.prepareCall(
					"select id, SourceVid, TargetVpcVid, TargetKeyPairVid, TargetSubnetVid, TargetAvailabilityZoneVid, TargetSecurityGroupVid from SiteRecoveryFailoverActionDetailsObjects where SourceVid is not null " +
							"and (TargetSubnetVid is not null or TargetAvailabilityZoneVid is not null)");
			// JDBC execute returns true only when the first result is a result set, so hasResult
			// guards the read loop against an update count.
			boolean hasResult = selectFailoverActionDetailsObjects.execute();
			ResultSet rs = selectFailoverActionDetailsObjects.getResultSet();
			// The map is keyed by row id, and HashMap iteration order is unspecified, so rows are
			// processed in no fixed order, while the id list keeps query order for the log line.
			Map<Long, Map<String, String>> failoverActionDetailsObjectsMap = new HashMap<>();
			List<String> failoverActionDetailsObjectsIdList = new ArrayList<>();
			if (hasResult && rs != null) {
				while (rs.next()) {
					long failoverActionDetailsObjectsId = rs.getLong(1);
					// getLong returns 0 for SQL NULL, so a null id and a zero id are both dropped
					// here.
					if (failoverActionDetailsObjectsId != 0) {
						failoverActionDetailsObjectsMap.put(failoverActionDetailsObjectsId, toMap(rs));
						failoverActionDetailsObjectsIdList.add(Long.toString(failoverActionDetailsObjectsId));
					}
				}
			}
			selectFailoverActionDetailsObjects.close();
			if (failoverActionDetailsObjectsMap.size() > 0) {
				log(MessageFormat.format("Total failover action details object need to process is {0}: {1}", failoverActionDetailsObjectsIdList.size(), String.join(",", failoverActionDetailsObjectsIdList)));
				for (long failoverActionDetailsObjectsId : failoverActionDetailsObjectsMap.keySet()) {
					Map<String, String> targetVidMap = failoverActionDetailsObjectsMap.get(failoverActionDetailsObjectsId);
					log("Processing FailoverActionDetailsObject with ID: " + failoverActionDetailsObjectsId );
					// Without a target subnet the instance is treated as EC2-Classic
					boolean isEc2Classic = targetVidMap.get("AWS_SUBNET") == null;
					// This identifier later fills the Identifier, Name and NetworkInterfaceId
					// columns of the new NIC and the SourceIdentifier column of its mapping row.
					String defaultNicIdentify = isEc2Classic ? "classic" : "eth0";
					// For a row with a subnet, the zone vid is forced to null, and for a classic
					// row the VPC and subnet vids are forced to null. With subnet vid TYPE-12 and
					// zone vid TYPE-3, subnetVid is TYPE-12 and availabilityZoneVid is null.
					String vpcVid = isEc2Classic || targetVidMap.get("AWS_VPC") == null ? null : targetVidMap.get("AWS_VPC") ;
					String subnetVid = isEc2Classic || targetVidMap.get("AWS_SUBNET") == null ? null : targetVidMap.get("AWS_SUBNET");
					String availabilityZoneVid = !isEc2Classic || targetVidMap.get("AWS_AVAILABILITY_ZONE") == null ? null : targetVidMap.get("AWS_AVAILABILITY_ZONE") ;
					String securityGroupVid = targetVidMap.get("AWS_SECURITY_GROUP");
					String amiVid = targetVidMap.get("AWS_SOURCE_VID");

					if (amiVid == null) {
						log("AmiVid is null. Skip process for FailoverActionDetailsObject with ID: " + failoverActionDetailsObjectsId);
						continue;
					}
					if (subnetVid == null && availabilityZoneVid == null) {
						log("SubnetVid or AvailabilityZoneVid is null. Skip process for FailoverActionDetailsObject with ID: " + failoverActionDetailsObjectsId);
						continue;
					}

					String vpcId = null;
					String subnetId = null;
					String availabilityZoneId = null;
					String securityGroupId = null;

					// Vids have the form "<TYPE>-<rowId>"; the row id is used for the lookups
					if (isEc2Classic) {
						// split("-")[1] keeps only the text between the first and second dash, so
						// TYPE-12 gives "12". Classic rows store the zone's Name as the zone id,
						// and a missing zone row leaves availabilityZoneId null.
						CallableStatement selectAvailabilityZone = conn.prepareCall(MessageFormat.format("select Name from Aws_AvailabilityZones where id = {0}", wrapValue(availabilityZoneVid.split("-")[1])));
						if (selectAvailabilityZone.execute() && selectAvailabilityZone.getResultSet().next()) {
							availabilityZoneId = selectAvailabilityZone.getResultSet().getString(1);
						}
						selectAvailabilityZone.close();
					} else {
						// A VPC row without a VPC vid skips the VPC lookup and keeps a null VPC
						// id.
						if (vpcVid != null) {
							CallableStatement selectVpc = conn.prepareCall(MessageFormat.format("select VpcId from Aws_Vpcs where id = {0}", wrapValue(vpcVid.split("-")[1])));
							if (selectVpc.execute() && selectVpc.getResultSet().next()) {
								vpcId = selectVpc.getResultSet().getString(1);
							}
							selectVpc.close();
						}
						// Only the subnet is resolved on this branch, so a NIC created for a VPC
						// row always gets a null availability zone id.
						CallableStatement selectSubnet = conn.prepareCall(MessageFormat.format("select SubnetId from Aws_Subnets where id = {0}", wrapValue(subnetVid.split("-")[1])));
						if (selectSubnet.execute() && selectSubnet.getResultSet().next()) {
							subnetId = selectSubnet.getResultSet().getString(1);
						}
						selectSubnet.close();
					}
					// A row without a security group vid skips this lookup. A dashless vid
					// throws here and aborts the whole change.
					if (securityGroupVid != null) {
						// The security group vid is treated as a single TYPE-id value, so at most
						// one GroupId is resolved and written into the NIC's SecurityGroupIds
						// column.
						CallableStatement selectSecurityGroup = conn.prepareCall(MessageFormat.format("select GroupId from Aws_SecurityGroups where id = {0}", wrapValue(securityGroupVid.split("-")[1])));
						if (selectSecurityGroup.execute() && selectSecurityGroup.getResultSet().next()) {
							securityGroupId = selectSecurityGroup.getResultSet().getString(1);
						}
						selectSecurityGroup.close();
					}

					// A vid whose row id matches no lookup row leaves both ids null, and such a
					// row is skipped with no NIC created.
					if (subnetId == null && availabilityZoneId == null) {
						log("EC2's SubnetId or EC2's AvailabilityZoneId is null. Skip process for FailoverActionDetailsObject with ID: " + failoverActionDetailsObjectsId);
						continue;
					}

					CallableStatement selectSavepoints = conn.prepareCall(
							MessageFormat.format("select Savepoints.id from Savepoints where Savepoints.AmiId = {0} order by id desc", wrapValue(Long.parseLong(amiVid.split("-")[1]))));
					if (selectSavepoints != null && selectSavepoints.execute()) {
						ResultSet selectSavepointsRs = selectSavepoints.getResultSet();
						while (selectSavepointsRs.next()) {
							long savepointId = selectSavepointsRs.getLong(1);
							if (savepointId != 0) {
								CallableStatement selectSavepointNics = conn.prepareCall(
										MessageFormat.format("select SavepointNics.id, SavepointNics.NetworkInterfaceId, SavepointNics.Name from SavepointNics where SavepointNics.SavepointId = {0}", wrapValue(savepointId)));
								if (selectSavepointNics.execute()) {
									ResultSet selectSavepointNicsRs = selectSavepointNics.getResultSet();
									// Only the first NIC row is examined. For example, savepoint
									// 40 with no SavepointNics rows gets a new NIC, while
									// savepoint 41 whose first row has id 7 is only logged, so
									// rerunning the change adds no second NIC.
									if (selectSavepointNicsRs == null || !selectSavepointNicsRs.next() || selectSavepointNicsRs.getLong(1) == 0) {
										createSavepointNicInFailoverAction(conn, failoverActionDetailsObjectsId, defaultNicIdentify, subnetVid, availabilityZoneVid, securityGroupVid, vpcId, subnetId, availabilityZoneId, securityGroupId, savepointId);
									} else {
										log("Savepoint with ID: " + savepointId + " is already valid");
									}
								}
								selectSavepointNics.close();
							}
						}
						selectSavepoints.close();
					} else {
						// This branch runs only when execute returns no result set. An image with
						// an empty savepoint list takes the first branch and logs nothing about
						// its savepoints.
						log("Savepoint not found. FailoverActionDetailsObject with ID: " + failoverActionDetailsObjectsId );
					}
					log("Done for FailoverActionDetailsObject with ID: " + failoverActionDetailsObjectsId );
				}
			} else {
				log("No FailoverActionDetailsObject to process.");
			}

			log("Finished created NIC mapping for SR's failover actions");


			log("Create NIC mapping for SR's failback actions");

			// The failback pass starts only after every failover row has been handled, and it
			// reuses the hasResult variable from the first query.
			CallableStatement selectFailbackActionDetailsObjects = conn.prepareCall(
					"select id, SourceVid, TargetVpcVid, TargetKeyPairVid, TargetSubnetVid, TargetAvailabilityZoneVid, TargetSecurityGroupVid from SiteRecoveryFailbackActionDetailsObjects where SourceVid is not null " +
							"and (TargetSubnetVid is not null or TargetAvailabilityZoneVid is not null)");
			hasResult = selectFailbackActionDetailsObjects.execute();
			ResultSet fbRs = selectFailbackActionDetailsObjects.getResultSet();
			Map<Long, Map<String, String>> failbackActionDetailsObjectsMap = new HashMap<>();
			List<String> failbackActionDetailsObjectsIdList = new ArrayList<>();
			// Same guards as the failover read: an update count or a null result set leaves the
			// map empty.
			if (hasResult && fbRs != null) {
				while (fbRs.next()) {
					long failbackActionDetailsObjectsId = fbRs.getLong(1);
					if (failbackActionDetailsObjectsId != 0) {
						failbackActionDetailsObjectsMap.put(failbackActionDetailsObjectsId, toMap(fbRs));
						failbackActionDetailsObjectsIdList.add(Long.toString(failbackActionDetailsObjectsId));
					}
				}
			}
			selectFailbackActionDetailsObjects.close();


			if (failbackActionDetailsObjectsMap.size() > 0) {
				log(MessageFormat.format("Total failback action details object need to process is {0}: {1}", failbackActionDetailsObjectsIdList.size(), String.join(",", failbackActionDetailsObjectsIdList)));

				for (long failbackActionDetailsObjectsId : failbackActionDetailsObjectsMap.keySet()) {
					Map<String, String> targetVidMap = failbackActionDetailsObjectsMap.get(failbackActionDetailsObjectsId);
					log("Processing FailbackActionDetailsObject with ID: " + failbackActionDetailsObjectsId );
					// Same classification as the failover pass: a null subnet vid marks the row
					// classic and selects the "classic" identifier, otherwise "eth0".
					boolean isEc2Classic = targetVidMap.get("AWS_SUBNET") == null;
					String defaultNicIdentify = isEc2Classic ? "classic" : "eth0";
					String vpcVid = isEc2Classic || targetVidMap.get("AWS_VPC") == null ? null : targetVidMap.get("AWS_VPC") ;
					String subnetVid = isEc2Classic || targetVidMap.get("AWS_SUBNET") == null ? null : targetVidMap.get("AWS_SUBNET");
					String availabilityZoneVid = !isEc2Classic || targetVidMap.get("AWS_AVAILABILITY_ZONE") == null ? null : targetVidMap.get("AWS_AVAILABILITY_ZONE") ;
					String securityGroupVid = targetVidMap.get("AWS_SECURITY_GROUP");
					String amiVid = targetVidMap.get("AWS_SOURCE_VID");

					if (amiVid == null) {
						log("AmiVid is null. Skip process for FailbackActionDetailsObject with ID: " + failbackActionDetailsObjectsId);
						continue;
					}

					if (subnetVid == null && availabilityZoneVid == null) {
						log("SubnetVid or AvailabilityZoneVid is null. Skip process for FailbackActionDetailsObject with ID: " + failbackActionDetailsObjectsId);
						continue;
					}

					String vpcId = null;
					String subnetId = null;
					String availabilityZoneId = null;
					String securityGroupId = null;

					// Same lookups as the failover pass, with the same Name-as-zone-id rule for
					// classic rows and subnet-only resolution for VPC rows.
					if (isEc2Classic) {
						CallableStatement selectAvailabilityZone = conn.prepareCall(MessageFormat.format("select Name from Aws_AvailabilityZones where id = {0}", wrapValue(availabilityZoneVid.split("-")[1])));
						if (selectAvailabilityZone.execute() && selectAvailabilityZone.getResultSet().next()) {
							availabilityZoneId = selectAvailabilityZone.getResultSet().getString(1);
						}
						selectAvailabilityZone.close();
					} else {
						if (vpcVid != null) {
							CallableStatement selectVpc = conn.prepareCall(MessageFormat.format("select VpcId from Aws_Vpcs where id = {0}", wrapValue(vpcVid.split("-")[1])));
							if (selectVpc.execute() && selectVpc.getResultSet().next()) {
								vpcId = selectVpc.getResultSet().getString(1);
							}
							selectVpc.close();
						}
						CallableStatement selectSubnet = conn.prepareCall(MessageFormat.format("select SubnetId from Aws_Subnets where id = {0}", wrapValue(subnetVid.split("-")[1])));
						if (selectSubnet.execute() && selectSubnet.getResultSet().next()) {
							subnetId = selectSubnet.getResultSet().getString(1);
						}
						selectSubnet.close();
					}
					if (securityGroupVid != null) {
						CallableStatement selectSecurityGroup = conn.prepareCall(MessageFormat.format("select GroupId from Aws_SecurityGroups where id = {0}", wrapValue(securityGroupVid.split("-")[1])));
						if (selectSecurityGroup.execute() && selectSecurityGroup.getResultSet().next()) {
							securityGroupId = selectSecurityGroup.getResultSet().getString(1);
						}
						selectSecurityGroup.close();
					}

					if (subnetId == null && availabilityZoneId == null) {
						log("EC2's SubnetId or EC2's AvailabilityZoneId is null. Skip process for FailbackActionDetailsObject with ID: " + failbackActionDetailsObjectsId);
						continue;
					}


					// The failback row's source vid selects savepoints from the same Savepoints
					// table as the failover pass, so one savepoint can receive a NIC from
					// whichever pass reaches it first.
					CallableStatement selectSavepoints = conn.prepareCall(
							MessageFormat.format("select Savepoints.id from Savepoints where Savepoints.AmiId = {0} order by id desc", wrapValue(Long.parseLong(amiVid.split("-")[1]))));
					if (selectSavepoints != null && selectSavepoints.execute()) {
						ResultSet selectSavepointsRs = selectSavepoints.getResultSet();
						while (selectSavepointsRs.next()) {
							long savepointId = selectSavepointsRs.getLong(1);
							if (savepointId != 0) {
								CallableStatement selectSavepointNics = conn.prepareCall(
										MessageFormat.format("select SavepointNics.id, SavepointNics.NetworkInterfaceId, SavepointNics.Name from SavepointNics where SavepointNics.SavepointId = {0}", wrapValue(savepointId)));
								if (selectSavepointNics.execute()) {
									ResultSet selectSavepointNicsRs = selectSavepointNics.getResultSet();
									// If the failover pass already created a NIC for this
									// savepoint, the first NIC row now has a nonzero id, so the
									// failback pass logs it as valid and adds no mapping for its
									// own action.
									if (selectSavepointNicsRs == null || !selectSavepointNicsRs.next() || selectSavepointNicsRs.getLong(1) == 0) {
										createSavepointNicInFailbackAction(conn, failbackActionDetailsObjectsId, defaultNicIdentify, subnetVid, availabilityZoneVid, securityGroupVid, vpcId, subnetId, availabilityZoneId, securityGroupId, savepointId);
									} else {
										log("Savepoint with ID: " + savepointId + " is already valid");
									}
								}
								selectSavepointNics.close();
							}
						}
						selectSavepoints.close();
					} else {
						log("Savepoint not found. FailbackActionDetailsObject with ID: " + failbackActionDetailsObjectsId );
					}
					log("Done for FailbackActionDetailsObject with ID: " + failbackActionDetailsObjectsId );
				}
			} else {
				log("No FailbackActionDetailsObject to process.");
			}
			log("Finished created NIC mapping for SR's failback actions");

		} catch (Exception e) {
			// Every exception, including runtime ones from split or parseLong, is wrapped in the
			// checked exception that execute declares.
			throw new CustomChangeException(e);
		}
	}

	/**
	 * Inserts one SavepointNic for the savepoint, then, using the generated key of that insert,
	 * inserts the failover component-mapping row that points at it. If the driver returns no key,
	 * no mapping row is written.
	 */
	private void createSavepointNicInFailoverAction(Connection conn, long failoverActionDetailsObjectsId, String defaultNicIdentify, String subnetVid, String availabilityZoneVid, String securityGroupVid, String vpcId, String subnetId, String availabilityZoneId, String securityGroupId, long savepointId) throws SQLException {
		log("Start create Savepoint Nic" );
		// The same identifier is written three times, and RETURN_GENERATED_KEYS is requested so
		// the new NIC id can be read back for the mapping's SourceVid.
		PreparedStatement insertSavepointNic = conn.prepareStatement(
				MessageFormat.format(
						"insert into SavepointNics (Identifier, Name, SavepointId, NetworkInterfaceId, AvailabilityZoneId, SubnetId, VpcId, SecurityGroupIds) " +
								"values ({0}, {1}, {2}, {3}, {4}, {5}, {6}, {7})",
						wrapValue(defaultNicIdentify), wrapValue(defaultNicIdentify), wrapValue(savepointId), wrapValue(defaultNicIdentify),
						wrapValue(availabilityZoneId),
						wrapValue(subnetId),
						wrapValue(vpcId),
						wrapValue(securityGroupId)), Statement.RETURN_GENERATED_KEYS
		);
		insertSavepointNic.execute();
		ResultSet keyRs = insertSavepointNic.getGeneratedKeys();
		if (keyRs.next()) {
			// The generated NIC id is the first column of the key result set.
			long newSavepointNicId = keyRs.getLong(1);
			insertSavepointNic.close();
			log("Created SavepointNic with ID: " + newSavepointNicId );
			// SourceVid follows the TYPE-rowId form, so generated id 55 gives "SAVEPOINT_NIC-55".
			// Each target value is written twice, once as target and once as current; Type and
			// TypeCurrent are both 1. subnetVid is null for classic rows and the zone vid is null
			// for VPC rows.
			CallableStatement insertCm = conn.prepareCall(
					MessageFormat.format(
							"insert into SiteRecoveryFailoverActionDetailsObjectComponentMapping (SiteRecoveryFailoverActionDetailsObjectId, SourceVid, TargetVid, TargetCurrentVid, Type, TypeCurrent, SourceIdentifier, AvailabilityZoneVid, AvailabilityZoneCurrentVid, SecurityGroupVids, SecurityGroupCurrentVids) " +
									"values ({0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10})",
							wrapValue(failoverActionDetailsObjectsId), wrapValue("SAVEPOINT_NIC-" + newSavepointNicId), wrapValue(subnetVid), wrapValue(subnetVid),
							wrapValue(1), wrapValue(1), wrapValue(defaultNicIdentify),
							wrapValue(availabilityZoneVid), wrapValue(availabilityZoneVid),
							wrapValue(securityGroupVid), wrapValue(securityGroupVid))
			);
			insertCm.execute();
			insertCm.close();
			log("Component Mapping is created for SavepointNic with ID: " + newSavepointNicId );
		}
	}

	/**
	 * Mirrors createSavepointNicInFailoverAction, differing only in the mapping table it writes
	 * and that table's action-id column.
	 */
	private void createSavepointNicInFailbackAction(Connection conn, long failbackActionDetailsObjectsId, String defaultNicIdentify, String subnetVid, String availabilityZoneVid, String securityGroupVid, String vpcId, String subnetId, String availabilityZoneId, String securityGroupId, long savepointId) throws SQLException {
		log("Start create Savepoint Nic" );
		PreparedStatement insertSavepointNic = conn.prepareStatement(
				MessageFormat.format(
						"insert into SavepointNics (Identifier, Name, SavepointId, NetworkInterfaceId, AvailabilityZoneId, SubnetId, VpcId, SecurityGroupIds) " +
								"values ({0}, {1}, {2}, {3}, {4}, {5}, {6}, {7})",
						wrapValue(defaultNicIdentify), wrapValue(defaultNicIdentify), wrapValue(savepointId), wrapValue(defaultNicIdentify),
						wrapValue(availabilityZoneId),
						wrapValue(subnetId),
						wrapValue(vpcId),
						wrapValue(securityGroupId)), Statement.RETURN_GENERATED_KEYS
		);
		insertSavepointNic.execute();
		ResultSet keyRs = insertSavepointNic.getGeneratedKeys();
		// As in the failover helper, the mapping row is written only when a generated key comes
		// back.
		if (keyRs.next()) {
			long newSavepointNicId = keyRs.getLong(1);
			insertSavepointNic.close();
			log("Created SavepointNic with ID: " + newSavepointNicId );
			// SourceVid again takes the form "SAVEPOINT_NIC-" plus the new id, and the subnet,
			// zone and security group vids are each written as both target and current values.
			CallableStatement insertCm = conn.prepareCall(
					MessageFormat.format(
							"insert into SiteRecoveryFailbackActionDetailsObjectComponentMapping (SiteRecoveryFailbackActionDetailsObjectId, SourceVid, TargetVid, TargetCurrentVid, Type, TypeCurrent, SourceIdentifier, AvailabilityZoneVid, AvailabilityZoneCurrentVid, SecurityGroupVids, SecurityGroupCurrentVids) " +
									"values ({0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10})",
							wrapValue(failbackActionDetailsObjectsId), wrapValue("SAVEPOINT_NIC-" + newSavepointNicId), wrapValue(subnetVid), wrapValue(subnetVid),
							wrapValue(1), wrapValue(1), wrapValue(defaultNicIdentify),
							wrapValue(availabilityZoneVid), wrapValue(availabilityZoneVid),
							wrapValue(securityGroupVid), wrapValue(securityGroupVid))
			);
			insertCm.execute();
			insertCm.close();
			log("Component Mapping is created for SavepointNic with ID: " + newSavepointNicId );
		}
	}

	/**
	 * Reads columns 2 to 7 of the current row by position, so both action queries must keep their
	 * select order: SourceVid, TargetVpcVid, TargetKeyPairVid, TargetSubnetVid,
	 * TargetAvailabilityZoneVid, TargetSecurityGroupVid.
	 */
	private Map<String, String> toMap(ResultSet rs) throws SQLException {
		Map<String, String> targetVidMap = new HashMap<>();
		// Every key is always put, with null for a SQL NULL column, so a null returned from get in
		// execute means a null column, never a missing key.
		targetVidMap.put("AWS_SOURCE_VID", rs.getString(2));
		targetVidMap.put("AWS_VPC", rs.getString(3));
		targetVidMap.put("AWS_KEY_PAIR", rs.getString(4));
		targetVidMap.put("AWS_SUBNET", rs.getString(5));
		targetVidMap.put("AWS_AVAILABILITY_ZONE", rs.getString(6));
		targetVidMap.put("AWS_SECURITY_GROUP", rs.getString(7));
		return targetVidMap;
	}
}
