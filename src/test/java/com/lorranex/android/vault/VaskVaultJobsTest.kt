/*
 * Drives a vault through the store after starting ChatJobsHarness: create a vault, add a text
 * item, pin it, delete it, then force a reload. Remote calls report an error or null through done,
 * which await returns, so assertNull means success; item lists fill asynchronously, so reads wait
 * with waitUntil.
 */
package com.lorranex.android.vault

import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The private vault, through the store as the vault screens call it. */
@RunWith(RobolectricTestRunner::class)
class VaskVaultJobsTest {
    private val harness = ChatJobsHarness()

    @After
    fun tearDown() = harness.stop()

    @Test
    fun createAVaultAddATextItemPinItAndDeleteIt() {
        val store = harness.start().store

        var vaultId: String? = null
        // The padded title comes back trimmed to "Notes".
        assertNull(await { done -> store.createVaultRemote("  Notes  ") { vault, error -> vaultId = vault?.id; done(error) } })
        assertEquals("Notes", store.vault(vaultId!!)!!.title)

        // The item text is trimmed the same way.
        assertNull(await { done -> store.createVaultTextItemRemote(vaultId!!, " remember the milk ", done) })
        waitUntil { store.vaultItemsFor(vaultId!!).isNotEmpty() }
        val item = store.vaultItemsFor(vaultId!!).single()
        assertEquals("remember the milk", item.text)

        assertNull(await { done -> store.pinVaultItemRemote(vaultId!!, item.id, true, done) })
        waitUntil { store.vaultItemsFor(vaultId!!).single().pinnedAt != null }
        // The vault's pinnedCount follows the pinnedAt of its items.
        assertEquals(1, store.vault(vaultId!!)!!.pinnedCount)

        assertNull(await { done -> store.deleteVaultItemRemote(vaultId!!, item.id, done) })
        // The item is already gone locally when the delete callback returns, before any reload.
        assertTrue(store.vaultItemsFor(vaultId!!).isEmpty())
        // force = true reloads from the backend even though items are already loaded; the wait
        // ends when loading is done.
        store.loadVaultItemsRemote(vaultId!!, force = true)
        waitUntil { !store.vaultItemsLoading.value }
        assertTrue("the stand-in still holds the deleted item", store.vaultItemsFor(vaultId!!).isEmpty())
    }
}
