/* Reads the use orgs of bank accounts. */
package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountBankHelper {

    // bd_accountbanks: entry collection useorgentry, each row with a useorg (bos_org) reference.
    public static Set<Long> getUserAuthorityOrgs(Long bankAcctId) {
        Set<Long> orgIds = new HashSet<>();
        DynamicObject bankAcct = BusinessDataServiceHelper.loadSingleFromCache(bankAcctId, "bd_accountbanks", "id,useorgentry.useorg");
        if (bankAcct == null) {
            return orgIds;
        }
        for (DynamicObject row : bankAcct.getDynamicObjectCollection("useorgentry")) {
            DynamicObject useOrg = row.getDynamicObject("useorg");
            if (useOrg != null) {
                orgIds.add(useOrg.getLong("id"));
            }
        }
        return orgIds;
    }
}
