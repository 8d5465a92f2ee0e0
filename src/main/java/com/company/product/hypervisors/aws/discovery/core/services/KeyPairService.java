/*
 * Lists and looks up stored key pairs by region, and creates new key pairs in AWS before recording
 * them locally. createKeyPair resolves the region by vid and builds an EC2 client from the
 * credentials of the region's discovery item and the region uuid. It then asks AWS to create the
 * key and saves a KeyPair that copies the name, key material and fingerprint from the AWS reply. A
 * duplicate-name failure from AWS becomes a localized message, and every other failure is wrapped
 * in KeyPairServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateKeyPairRequest;
import com.amazonaws.services.ec2.model.CreateKeyPairResult;
import com.company.product.hypervisors.aws.discovery.core.exception.KeyPairServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class KeyPairService
{
    @Autowired
    private GenericResolver gr;

    //======================================================================================================================
    public List< KeyPair > getByRegion( Region region ) throws KeyPairServiceException
    {
        try
        {
            return gr.getMultipleByAttribute( KeyPair.class, null, new Object[]{ "region", region } );
        }
        catch ( Throwable t )
        {
            throw new KeyPairServiceException( t );
        }
    }

    //======================================================================================================================
    public KeyPair getByRegionAndKeyName( Region region, String keyName ) throws KeyPairServiceException
    {
        try
        {
            // Region and name are matched together, so a key name is looked up only within that
            // region.
            return gr.getSingleByAttribute( KeyPair.class, null, new Object[]{ "region", region, "name", keyName } );
        }
        catch ( Throwable t )
        {
            throw new KeyPairServiceException( t );
        }
    }

    //======================================================================================================================
    @Transactional( readOnly = false )
    public KeyPair createKeyPair( String regionVid, String keyPairName ) throws KeyPairServiceException
    {
        // Declared outside the try so the catch can name the region in the duplicate message; if
        // the failure comes before the region is resolved, it stays null.
        String regionName = null;
        try
        {
            // The region is resolved by its vid, and its discovery item supplies the access key
            // and secret access key for the client.
            Region region = ( Region ) InventoryUtils.getExisting( gr, regionVid );
            regionName = region.getName();
            AwsDiscoveryItem di = region.getDiscoveryItem();

            AmazonEC2 ec2 = AwsUtils.createAmazonEC2( di.getAccessKey(), di.getSecretAccessKey(), region.getUuid() );
            CreateKeyPairRequest createKeyPairRequest = new CreateKeyPairRequest( keyPairName );
            // The key is created in AWS before anything is saved locally.
            CreateKeyPairResult ckpResult = ec2.createKeyPair( createKeyPairRequest );

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The uuid is derived from the discovery item, the region uuid and the key name AWS
            // returns, and added and updated share the same timestamp.
            KeyPair keyPair = new KeyPair()
                .setUuid( DiscoveryUtils.toUuid( di, region.getUuid(), ckpResult.getKeyPair().getKeyName() ) )
                .setRegion( region )
                .setName( ckpResult.getKeyPair().getKeyName() )
                .setKeyMaterial( ckpResult.getKeyPair().getKeyMaterial() )
                .setFingerprint( ckpResult.getKeyPair().getKeyFingerprint() )
                .setAdded( now )
                .setUpdated( now );
            keyPair.setCondition( Hierarchical.CONDITION.NORMAL );
            keyPair = gr.save( keyPair );

            return keyPair;
        }
        catch ( Throwable t )
        {
            // AwsUtils.isKeyPairDuplicatedException decides whether the failure is a duplicate
            // name; only then is the localized message built from the requested name and
            // regionName, without the original throwable.
            if ( AwsUtils.isKeyPairDuplicatedException( t ) )
            {
                throw new KeyPairServiceException( Lang.get( "aws.services.inventory.duplicate.key.pair", new Object[]{ keyPairName, regionName } ) );
            }
            else
            {
                throw new KeyPairServiceException( t );
            }
        }
    }
}
