/*
 * Checks the package lookups in HAppPackageUtils against Robolectric's package manager, using the
 * install helper from HAppEntranceTest to add fake apps. Each test installs the packages it needs
 * and asserts only on those names.
 */
package com.mirevio.applicationentrance;

import static com.mirevio.applicationentrance.HAppEntranceTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.mirevio.applicationentrance.entity.HAllowAppInfo;
import com.mirevio.applicationentrance.utils.HAppPackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HAppPackageUtilsTest {
    private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();

    @Test
    public void allPackageListsTheInstalledPackageNames() throws Exception {
        // Installed without a launcher filter yet still listed, so allPackage is not limited to
        // launchable apps.
        install("com.hite.attence", false);
        List<String> packages = HAppPackageUtils.allPackage(packageManager);
        assertTrue(packages.contains("com.hite.attence"));
        assertFalse(packages.contains("com.mirevio.patrollesson"));
    }

    @Test
    public void queryAppInfoKeepsOnlyShownAppsWithALauncher() throws Exception {
        install("com.hite.attence", true);
        install("com.mirevio.patrollesson", true);
        install("com.example.nolauncher", false);
        // The three entries cover each filter: status "1" with a launcher, status "0" with a
        // launcher, and status "1" without a launcher. Only the first may come back.
        List<HAllowAppInfo> allowed = JSON.parseObject("[{\"packageName\":\"com.hite.attence\",\"status\":\"1\"},"
                + "{\"packageName\":\"com.mirevio.patrollesson\",\"status\":\"0\"},"
                + "{\"packageName\":\"com.example.nolauncher\",\"status\":\"1\"}]", new TypeReference<List<HAllowAppInfo>>() {
        });
        List<ApplicationInfo> shown = HAppPackageUtils.queryAppInfo(packageManager, allowed);
        // Exactly one result means both the status check and the launcher check remove entries.
        assertEquals(1, shown.size());
        assertEquals("com.hite.attence", shown.get(0).packageName);
    }

    @Test
    public void checkAppInstalledIsFalseForAnEmptyOrUnknownName() throws Exception {
        install("com.hite.attence", false);
        assertTrue(HAppPackageUtils.checkAppInstalled(packageManager, "com.hite.attence"));
        // Empty and null names both give false rather than throwing.
        assertFalse(HAppPackageUtils.checkAppInstalled(packageManager, ""));
        assertFalse(HAppPackageUtils.checkAppInstalled(packageManager, null));
        assertFalse(HAppPackageUtils.checkAppInstalled(packageManager, "com.example.unknown"));
    }
}
