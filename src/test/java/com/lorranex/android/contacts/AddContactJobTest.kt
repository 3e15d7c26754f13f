/*
 * Checks adding a contact through the store's remote calls alone, with no UI. A known handle
 * becomes a contact whose user id and display name come from the other account, and it returns
 * from the server after the local list is emptied and reloaded. An unknown handle yields the
 * contact_not_found resource as the error and adds nothing.
 */
package com.lorranex.android.contacts

import com.lorranex.android.R
import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Add a contact by handle, as the add-contact screen does, and find it in the list after a refresh. */
@RunWith(RobolectricTestRunner::class)
class AddContactJobTest {
    private val app = ChatJobsHarness()

    @Before fun setUp() { app.start() }
    @After fun tearDown() = app.stop()

    @Test
    fun aContactAddedByHandleIsListedAndSurvivesARefresh() {
        val bob = app.otherUser("bob")
        // The handle goes in with its @ prefix, yet the stored contact's handle is plain bob.
        assertNull(await { done -> app.store.addContactRemote("@bob", done) })
        val contact = app.store.contacts.single { it.handle == "bob" }
        assertEquals(bob.userId, contact.targetUserId)
        assertEquals("Bob", contact.displayName)

        app.store.contacts.clear()
        // The reload takes no callback, so the test polls the list until the contact is back.
        app.store.loadContactsRemote(force = true)
        waitUntil { app.store.contacts.any { it.targetUserId == bob.userId } }
    }

    @Test
    fun anUnknownHandleIsReportedAsNotFound() {
        assertEquals(R.string.contact_not_found, await { done -> app.store.addContactRemote("@nobody", done) })
        assertTrue(app.store.contacts.none { it.handle == "nobody" })
    }
}
