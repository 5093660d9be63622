package com.tellelin.avenger.htcmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.HtcIfDevicePolicyManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.tellelin.avenger.htcmdm.op.Op_EasAccountAdd;
import com.tellelin.avenger.htcmdm.op.Op_EncryptSdCards;
import com.tellelin.avenger.htcmdm.op.Op_GetActiveSyncDeviceId;
import com.tellelin.avenger.htcmdm.op.Op_VpnPPTP_Add;
import com.tellelin.avenger.htcmdm.op.Op_Vpn_DeleteByConfigId;
import com.tellelin.avenger.htcmdm.op.Op_Vpn_GetByConfigId;
import com.tellelin.avenger.htcmdm.op.Op_WipeAllSdCards;
import com.tellelin.avenger.htcmdm.op.Op;
import com.tellelin.avenger.htcmdm.opresult.OpResult_EasAccountAdd;
import com.tellelin.avenger.htcmdm.opresult.OpResult_EncryptSdCards;
import com.tellelin.avenger.htcmdm.opresult.OpResult_Vpn_GetByConfigId;
import com.tellelin.avenger.htcmdm.opresult.OpResult_WipeAllSdCards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The HTC MDM operations as the commands run them: on a command thread, through the executor the
 * loader starts over the HTC device-policy manager, whose asynchronous results come back as
 * broadcasts to HtcMdmResultsReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class HtcMdmTest {
	private Application app;
	private IZpHtcMdmExecutor exec;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// each test is a fresh device start: the loader starts its executor again
		HtcMdmExecutorLoader.checkDone = false;
		HtcMdmExecutorLoader.htcMdmExecutor = null;
		exec = HtcMdmExecutorLoader.load(app);
	}

	/** Runs a command off the main thread, as the agent does, while the main looper delivers broadcasts. */
	private <T> T command(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		new Thread(task).start();
		long end = System.currentTimeMillis() + 15000;
		while (!task.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void mailAccountAndPptpVpnAreSetThroughAsynchronousResults() throws Exception {
		assertNotNull(exec);
		assertEquals("1.0", HtcMdmExecutorLoader.getVersion(app));

		OpResult_EasAccountAdd added = command(new Callable<OpResult_EasAccountAdd>() {
			public OpResult_EasAccountAdd call() {
				Op_EasAccountAdd op = exec.createOp_EasAccountAdd();
				op.setParm_DisplayName("Work");
				op.setParm_EmailAddress("jo@corp.test");
				op.setParm_ServerAddress("127.0.0.1");
				op.setParm_DomainName("CORP");
				op.setParm_UserName("jo");
				op.setParm_Password("pw");
				op.setParm_UseSsl(true);
				return op.perform();
			}
		});
		assertTrue(added.opWasSuccessful());
		assertTrue(added.getResult_AccountAdded());
		assertTrue(HtcIfDevicePolicyManager.hasEasAccount("jo@corp.test"));
		exec.rememberEasAccount(app, "jo@corp.test");

		assertTrue(command(new Callable<Boolean>() {
			public Boolean call() {
				Op_VpnPPTP_Add op = exec.createOp_VpnPPTP_Add();
				op.setParm_ConfigId("cfg1");
				op.setParm_VpnName("corp");
				op.setParm_ServerAddress("127.0.0.1");
				op.setParm_UserName("jo");
				op.setParm_Password("pw");
				op.setParm_UsePppEncryption(true);
				return op.perform().getResult_VpnAdded();
			}
		}));
		OpResult_Vpn_GetByConfigId found = getVpn("cfg1");
		assertTrue(found.getResult_VpnInfoFound());
		assertEquals("corp", found.getResult_VpnName());
		assertEquals("127.0.0.1", found.getResult_ServerAddress());
		assertTrue(found.getResult_UsePppEncryption());

		assertTrue(command(new Callable<Boolean>() {
			public Boolean call() {
				Op_Vpn_DeleteByConfigId op = exec.createOp_Vpn_DeleteByConfigId();
				op.setParm_ConfigId("cfg1");
				return op.perform().getResult_VpnInfoDeleted();
			}
		}));
		OpResult_Vpn_GetByConfigId gone = getVpn("cfg1");
		assertFalse(gone.getResult_VpnInfoFound());
		assertEquals("vpn_get_by_config_id_failed", gone.getResult_ErrorCondition());

		// the selective wipe removes the remembered accounts from the device
		command(new Callable<Void>() {
			public Void call() {
				exec.deleteAllRememberedEasAccounts(app);
				return null;
			}
		});
		assertFalse(HtcIfDevicePolicyManager.hasEasAccount("jo@corp.test"));
	}

	private OpResult_Vpn_GetByConfigId getVpn(final String configId) throws Exception {
		return command(new Callable<OpResult_Vpn_GetByConfigId>() {
			public OpResult_Vpn_GetByConfigId call() {
				Op_Vpn_GetByConfigId op = exec.createOp_Vpn_GetByConfigId();
				op.setParm_ConfigId(configId);
				return op.perform();
			}
		});
	}

	@Test
	public void sdCardEncryptionNeedsAScreenLock() {
		Op_EncryptSdCards first = exec.createOp_EncryptSdCards();
		OpResult_EncryptSdCards refused = first.perform();
		assertFalse(refused.getResult_EncryptionIsActive());
		assertEquals("encrypt_sd_card_failed_with_demand_for_password", refused.getResult_ErrorCondition());
		assertTrue(refused.opWasFailure());

		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
		OpResult_EncryptSdCards done = exec.createOp_EncryptSdCards().perform();
		assertTrue(done.getResult_EncryptionIsActive());
		assertNull(done.getResult_ErrorCondition());
		assertTrue(HtcIfDevicePolicyManager.isSdEncrypted());
	}

	@Test
	public void sdCardWipeResultsAreTakenPerPartition() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "corp/doc.txt");
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
		Op_WipeAllSdCards op = exec.createOp_WipeAllSdCards();
		((OpImpl) op).performInner(false);
		OpResult_WipeAllSdCards result = (OpResult_WipeAllSdCards) op;
		long end = System.currentTimeMillis() + 30000;
		// until a whole "_[...]_" chunk is in: the op starts the list empty, then appends the chunk
		while (!String.valueOf(result.getResult_CardConditions()).endsWith("]_") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertFalse(file.exists());
		assertTrue(result.getResult_CardConditions(), result.getResult_CardConditions().contains(",result=0,success=true,"));
		assertTrue(result.getResult_WipesWereSuccessful());
		// further partitions may still report: the op ends after a quiet minute
		assertEquals(Op.Status.PERFORMING, op.getStatus());
	}

	@Test
	public void activeSyncIdIsAskedOnceThenCached() throws Exception {
		Callable<String> ask = new Callable<String>() {
			public String call() {
				Op_GetActiveSyncDeviceId op = exec.createOp_GetActiveSyncDeviceId();
				return op.perform().getResult_ActiveSyncDeviceId();
			}
		};
		String id = command(ask);
		assertNotNull(id);
		// answered from the executor's cache, without a broadcast to wait for
		assertEquals(id, exec.createOp_GetActiveSyncDeviceId().perform().getResult_ActiveSyncDeviceId());
	}

	@Test
	public void aDuplicateAccountCountsAsAddedAndAnIncompleteOneIsNotPerformed() throws Exception {
		Callable<OpResult_EasAccountAdd> add = new Callable<OpResult_EasAccountAdd>() {
			public OpResult_EasAccountAdd call() {
				Op_EasAccountAdd op = exec.createOp_EasAccountAdd();
				op.setParm_DisplayName("Dup");
				op.setParm_EmailAddress("dup@corp.test");
				op.setParm_ServerAddress("127.0.0.1");
				op.setParm_DomainName("CORP");
				op.setParm_UserName("dup");
				return op.perform();
			}
		};
		assertTrue(command(add).getResult_AccountAdded());
		OpResult_EasAccountAdd again = command(add);
		assertTrue(again.getResult_AccountAdded());
		assertNull(again.getResult_ErrorCondition());

		Op_EasAccountAdd incomplete = exec.createOp_EasAccountAdd();
		incomplete.setParm_EmailAddress("x@corp.test");
		assertNull(incomplete.perform());
		assertEquals(Op.Status.ERROR_INITING, incomplete.getStatus());
	}
}
