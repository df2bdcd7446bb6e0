/*
 * Bundles the objects that one workflow feature handler works on: an access point, a user, an
 * access object, a site, a site transaction, the asset logic and an operation name. Every field is
 * set once by the constructor and never changed. The id getters turn each held object into its
 * string id and return null when that object is absent.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;

/**
 * Feature handler context
 */
public class FeatureHandlerContext {
    /**
     * Any of these references may be null, because the constructor does not check them.
     */
    private final GlamAccessPoint dboLock;
    private final BaseUserOnly dboKeyholder;
    private final GlamAccessObject dboKey;
    private final GlamSite dboSite;
    private final GlamSiteTransaction siteTransaction;
    private final AssetLogic assetLogic;
    private final String operation;
    /**
     * Stores each argument as given, without validation.
     */
    public FeatureHandlerContext(GlamAccessPoint dboLock,
                                 BaseUserOnly dboKeyholder,
                                 GlamAccessObject dboKey,
                                 GlamSite dboSite,
                                 GlamSiteTransaction siteTransaction,
                                 AssetLogic assetLogic,
                                 String operation
    ){
        this.dboLock = dboLock;
        this.dboKeyholder = dboKeyholder;
        this.dboKey = dboKey;
        this.dboSite=dboSite;
        this.siteTransaction=siteTransaction;
        this.assetLogic=assetLogic;
        this.operation = operation;

    }

    public GlamAccessPoint getDboLock() {
        return dboLock;
    }

    public BaseUserOnly getDboKeyholder() {
        return dboKeyholder;
    }

    public GlamAccessObject getDboKey() {
        return dboKey;
    }

    public GlamSite getDboSite() {
        return dboSite;
    }

    public GlamSiteTransaction getSiteTransaction() {
        return siteTransaction;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Returns null instead of throwing when no access point was supplied, so callers must handle a
     * null id.
     */
    public String getLockId(){
        if( dboLock != null ){
            return dboLock.getAccessPointId();
        }
        return null;
    }

    public String getKeyholderId(){
        if( dboKeyholder != null ){
            return dboKeyholder.getUsrId();
        }
        return null;
    }

    public String getKeyId(){
        if( dboKey != null ){
            return dboKey.getAccessObjectId();
        }
        return null;
    }

    /**
     * The site id is the site's point id, which is why getSitePointId just delegates here.
     */
    public String getSiteId(){
        if( dboSite != null ){
            return dboSite.getSitePointId();
        }
        return null;
    }

    public String getSiteTransactionId(){
        if( siteTransaction != null ){
            return siteTransaction.getSiteTransactionId();
        }
        return null;
    }

    /**
     * Alias of getSiteId, so both names always yield the same value, null included.
     */
    public String getSitePointId(){
        return getSiteId();
    }

    /**
     * Alias of getLockId: the lock and the access point name the same id.
     */
    public String getAccessPointId(){
        return getLockId();
    }

    public AssetLogic getAssetLogic() {
        return assetLogic;
    }
}
