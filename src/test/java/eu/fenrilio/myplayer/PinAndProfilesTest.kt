/*
 * Drives SettingsActivity under Robolectric against a local portal stub to check the parental PIN,
 * the group and adult locks, and profile management. Before each test the stores are fresh and
 * both unlock flags are cleared. The portal stub is also started with its address saved, so that
 * open() can wait for a device key before any row is clicked. Tests click settings rows, answer
 * dialogs through Kit helpers, and assert on toasts, field errors and the Settings and Profiles
 * state left behind. Steps inside a test depend on each other: a PIN must exist before a lock or
 * kid mode takes effect, and later steps reuse the PIN set earlier.
 */
package eu.fenrilio.myplayer

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.PortalStub
import stubs.ProviderStub

/** Parental PIN and locks against the portal stand-in (job 2), profiles (job 3), and their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp-television")
class PinAndProfilesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val portal = PortalStub(0, null)

    @Before fun setUp() {
        Kit.freshStores(); Settings.init(app)
        // Settings is a process-wide object, so the unlock flags are cleared here; otherwise a
        // test that unlocks would leave the next one starting unlocked.
        Settings.groupsUnlocked = false; Settings.adultUnlocked = false
        // The stub is started first because its url() is the address it listens on, which is then
        // saved as the portal base.
        portal.start(); PortalApi.saveBaseUrl(app, portal.url())
    }

    @After fun tearDown() = portal.stop()

    private fun open(section: String): SettingsActivity {
        val a = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_SECTION, section)).setup().get()
        // Returns only once a device key is saved, so later steps that reach the portal don't race
        // the activity's start-up.
        Kit.waitUntil { DeviceId.savedKey(app) != null }
        return a
    }

    /**
     * The !! fails the test at once if the current dialog has no such field.
     */
    private fun field(id: Int) = Kit.dialog().findViewById<EditText>(id)!!
    /**
     * Null when the field shows no error.
     */
    private fun error(id: Int) = field(id).error?.toString()
    private fun lastToast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test fun lockedGroupsDefineThePinThenChangeUnlockAndAdultUnlock() {
        // A provider stub is loaded so that a "Sport" group exists to lock; it can stop in finally
        // because only the loaded channel list is used afterwards.
        val provider = ProviderStub(0).start()
        try {
            ChannelRepository.init(app)
            runBlocking { ChannelRepository.load(listOf(Playlist(1, "P", "m3u", provider.m3uUrl(), null, null, null, null)), true) }
        } finally { provider.stop() }
        val a = open(SettingsActivity.SEC_SECURITY)
        // Picking a group to lock while no PIN exists is refused with a toast.
        Kit.row(a, "Groupes verrouillés").performClick(); Kit.pick(a, "Sport")
        assertEquals("Définissez d'abord un code PIN", Kit.toast(a))
        a.sheet.dismiss()
        // The PIN dialog takes the code and its confirmation; once saved, the earlier "Sport"
        // choice is applied, as the next asserts show.
        Kit.answer("1234", "1234")
        Kit.waitUntil { lastToast() == "Code PIN enregistré" }
        assertEquals(setOf("Sport"), Settings.lockedGroups)
        assertTrue(Settings.isGroupLocked("Sport"))
        // With a PIN defined, the PIN row's value reads "Changer".
        assertEquals("Changer", Kit.value(a, "Code PIN"))

        // A change asks for the old code, then the new one twice.
        Kit.row(a, "Code PIN").performClick(); Kit.answer("1234", "5678", "5678")
        Kit.waitUntil { lastToast() == "Code PIN modifié" }
        Kit.row(a, "Déverrouiller les groupes").performClick(); Kit.answer("5678")
        Kit.waitUntil { Settings.groupsUnlocked }
        // Unlocking leaves "Sport" in lockedGroups; only isGroupLocked turns false, and relocking
        // needs no PIN.
        assertFalse(Settings.isGroupLocked("Sport"))
        Kit.row(a, "Reverrouiller les groupes").performClick()
        assertTrue(Settings.isGroupLocked("Sport"))

        Kit.item(a.findViewById(R.id.listSections), "Films et séries", R.id.txtName).performClick(); Kit.idle()
        Kit.row(a, "Déverrouiller le contenu adulte").performClick(); Kit.answer("5678")
        Kit.waitUntil { Settings.adultUnlocked }
        assertTrue("Reverrouiller le contenu adulte" in Kit.titles(a))
    }

    @Test fun pinNeedsFourDigitsAndAWrongPinKeepsTheDialogOpen() {
        assertTrue(PinDialogs.isValid("0000"))
        // The bad value doubles as the assert message; exactly four digits pass, so three, five, a
        // letter or empty fail.
        for (bad in listOf("123", "12345", "12a4", "")) assertFalse(bad, PinDialogs.isValid(bad))
        val a = open(SettingsActivity.SEC_SECURITY)
        Kit.row(a, "Code PIN").performClick()
        Kit.answer("123", "123"); assertEquals("4 chiffres requis", error(R.id.editPin))
        Kit.answer("1234", "4321"); assertEquals("Les codes ne correspondent pas", error(R.id.editConfirmPin))
        // Spaces around the code are accepted, so the input is trimmed before the check.
        Kit.answer(" 1234 ", "1234"); Kit.waitUntil { lastToast() == "Code PIN enregistré" }

        Kit.row(a, "Code PIN").performClick(); Kit.answer("9999", "5678", "5678")
        // A wrong old PIN keeps the dialog open, clears only the old-PIN field and keeps the new
        // code typed.
        Kit.waitUntil { error(R.id.editOldPin) == "Code PIN incorrect" }
        assertTrue(Kit.dialog().isShowing)
        assertEquals("", field(R.id.editOldPin).text.toString())
        assertEquals("5678", field(R.id.editPin).text.toString())
        Kit.dialog().dismiss()

        Kit.row(a, "Déverrouiller les groupes").performClick(); Kit.answer("0000")
        Kit.waitUntil { error(R.id.editPin) == "Code PIN incorrect" }
        assertTrue(Kit.dialog().isShowing); assertFalse(Settings.groupsUnlocked)
        // The same unlock dialog still checks length on the next try.
        Kit.answer("12"); assertEquals("4 chiffres requis", error(R.id.editPin))
    }

    @Test fun profilesAreAddedEditedMadeKidDeletedAndSwitchingRebindsStores() {
        val a = open(SettingsActivity.SEC_PROFILES)
        Kit.row(a, "Ajouter un profil").performClick(); Kit.answer("Léo")
        // A new profile is appended last.
        val leo = Profiles.all().last()
        assertEquals("Léo", leo.name)
        Kit.row(a, "Renommer").performClick(); Kit.answer("Léon")
        Kit.row(a, "Couleur").performClick(); Kit.pick(a, "Vert")
        Kit.row(a, "Mode enfant").performClick()
        // Turning kid mode on asks for a code first, answered twice below.
        assertEquals("Un profil enfant demande un code", Kit.toast(a))
        Kit.answer("2468", "2468")
        Kit.row(a, "Heure du coucher").performClick(); Kit.pick(a, "20:30")
        Profiles.get(leo.id)!!.let {
            assertEquals("Léon", it.name); assertEquals(2, it.color); assertEquals("20:30", it.bedtime)
            assertTrue(it.kid); assertTrue(Profiles.checkPin(it, "2468"))
        }
        Kit.row(a, "Retour aux profils").performClick()
        Kit.row(a, "Changer de profil").performClick()
        assertEquals(ProfilesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Theme and favorites belong to the selected profile: the kid profile gets "night" and
        // none of the main profile's favorites, and selecting the main profile brings both back.
        Settings.theme = "slate"; ChannelRepository.init(app); ChannelRepository.toggleFavorite("k1")
        Profiles.select(app, leo.id)
        assertTrue(Profiles.isKid); assertEquals("night", Settings.theme); assertFalse(ChannelRepository.isFavorite("k1"))
        Profiles.select(app, Profiles.MAIN_ID)
        assertEquals("slate", Settings.theme); assertTrue(ChannelRepository.isFavorite("k1"))

        Kit.row(a, "Léon").performClick()
        Kit.row(a, "Supprimer le profil").performClick()
        // Deletion goes through a confirmation dialog before the profile is removed.
        Kit.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Kit.idle()
        assertNull(Profiles.get(leo.id))
        assertEquals("Profil supprimé", Kit.toast(a))
    }

    @Test fun atMostFiveProfilesAndTheMainOneCannotBeDeleted() {
        Profiles.init(app)
        // The main profile plus four added makes five, so a sixth add returns null.
        repeat(4) { assertNotNull(Profiles.add(app, "P$it")) }
        assertNull(Profiles.add(app, "Sixième"))
        val a = open(SettingsActivity.SEC_PROFILES)
        assertFalse("Ajouter un profil" in Kit.titles(a))
        Kit.row(a, "Principal").performClick()
        assertFalse("Supprimer le profil" in Kit.titles(a))
        // Removing the main profile is ignored.
        Profiles.remove(app, Profiles.MAIN_ID)
        assertNotNull(Profiles.get(Profiles.MAIN_ID))
        val last = Profiles.all().last()
        // Removing the profile that is both current and the auto one falls back to the main
        // profile and resets autoId to 0.
        Profiles.select(app, last.id); Profiles.autoId = last.id
        Profiles.remove(app, last.id)
        assertEquals(Profiles.MAIN_ID, Profiles.currentId); assertEquals(0, Profiles.autoId)
        assertEquals(4, Profiles.all().size)
    }
}
