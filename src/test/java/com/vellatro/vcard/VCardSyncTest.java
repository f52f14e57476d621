/*
 * Checks vCard conversion both ways. Cards become insert operations applied as one batch and are
 * read back as one summary line per raw contact. Data rows written straight into the provider are
 * composed back into card text. Setup registers a new ContactsProviderStub before each test, and
 * each instance opens its own in-memory database, so every test starts with empty tables.
 */
package com.vellatro.vcard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.vellatro.stubs.ContactsProviderStub;
import com.vellatro.sync.SyncImpl.LocalEntity;
import com.vellatro.sync.entities.VCardEntity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** vCard 3.0 both ways, as LocalHandler drives it, against the Contacts provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VCardSyncTest {
    /**
     * Mimetype of structured-name rows. rawContacts filters on it so that each raw contact shows
     * its name row, whose data1 is the display name.
     */
    private static final String NAME = "vnd.android.cursor.item/name";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    /**
     * Every line, END:VCARD included, ends in CRLF. A caller trims the result to test a card
     * without the final line end.
     */
    private static String card(String... lines) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\n" + String.join("\r\n", lines) + "\r\nEND:VCARD\r\n";
    }

    /** Inserts the cards as one list, each with uri /b/UID.vcf, etag e-UID and uid UID. */
    private void insert(String... uidsAndCards) throws Exception {
        // Arguments come in uid, card pairs, and an odd count throws at uidsAndCards[i + 1]. All
        // cards go into one list and one applyBatch, which ContactsProviderStub runs in a single
        // transaction.
        List<VCardEntity> list = new ArrayList<>();
        for (int i = 0; i < uidsAndCards.length; i += 2) {
            String uid = uidsAndCards[i];
            VCardEntity e = new VCardEntity(new ByteArrayInputStream(uidsAndCards[i + 1].getBytes(UTF_8)));
            e.setUri("/b/" + uid + ".vcf");
            e.setEtag("e-" + uid);
            e.setUid(uid);
            list.add(e);
        }
        ArrayList<ContentProviderOperation> ops = new SyncInsertOpConstructor(
                new Account("me", "t.type"), context).constructInsertOpList(list);
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** Each raw contact as "sourceid sync1 sync2 account dirty: name rows". */
    private List<String> rawContacts() {
        List<String> result = new ArrayList<>();
        // The entity view gives one row per data row, or one row with null mimetype for a raw
        // contact without data. This filter keeps the name row or that empty row, so a raw contact
        // that has data but no name row gives no line at all. A null column joins as "null".
        Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, null, "mimetype is null or mimetype=?",
                new String[] {NAME}, "_id");
        while (c.moveToNext()) {
            result.add(String.join(" ", c.getString(c.getColumnIndex("sourceid")),
                    c.getString(c.getColumnIndex("sync1")), c.getString(c.getColumnIndex("sync2")),
                    c.getString(c.getColumnIndex("account_name")), c.getString(c.getColumnIndex("account_type")),
                    c.getString(c.getColumnIndex("dirty"))) + ": " + c.getString(c.getColumnIndex("data1")));
        }
        c.close();
        return result;
    }

    /** The card SyncVCardCreator makes for the raw contact with this id, or "dropped". */
    private String compose(long id) {
        // The key "k" is arbitrary. getLocalVcardData either fills that entry's content or removes
        // the entry, and an empty map is reported as "dropped".
        Map<String, LocalEntity> map = new HashMap<>();
        map.put("k", new LocalEntity((int) id, "k", null, true, false));
        new SyncVCardCreator(context).getLocalVcardData(map);
        return map.isEmpty() ? "dropped" : map.get("k").getContent();
    }

    private long idOf(String uid) {
        // insert stores the uid in sync2, so this finds the raw contact made from a card. It fails
        // the test when none matches and takes the first row if several do.
        Cursor c = resolver.query(RawContacts.CONTENT_URI, null, "sync2=?", new String[] {uid}, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return id;
    }

    @Test
    public void twoCardsInOneListGiveOwnRowsSyncColumnsAndNoDirtyFlag() throws Exception {
        // The second card has N but no FN, and no line end after END:VCARD.
        insert("a", card("FN:Ann"), "b", card("N:Smith;Bob;;Dr.;").trim());
        // dirty reads 0 although ContactsProviderStub sets it to 1 on any raw contact or data
        // insert made without the caller-is-sync-adapter parameter. Without FN, the display name
        // is built from N as prefix, given and family: N:Smith;Bob;;Dr.; gives "Dr. Bob Smith".
        assertEquals(Arrays.asList("/b/a.vcf e-a a me t.type 0: Ann",
                "/b/b.vcf e-b b me t.type 0: Dr. Bob Smith"), rawContacts());
    }

    @Test
    public void versionTwoCardAndLineWithoutColonAreSkipped() throws Exception {
        // The 2.1 card and the card with a line lacking a colon are each dropped whole. The ok
        // card after them in the same batch still becomes a row.
        insert("old", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Old\r\nEND:VCARD",
                "bad", card("FN:Bad", "NOCOLON"), "ok", card("FN:Ok"));
        assertEquals(Arrays.asList("/b/ok.vcf e-ok ok me t.type 0: Ok"), rawContacts());
    }

    @Test
    public void contactRowsGiveOneCardWithUidAndEveryField() throws Exception {
        ContentValues raw = new ContentValues();
        raw.put("sync2", "u-1");
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        // Name rows hold display, given, family, prefix, middle and suffix in data1 to data6. The
        // postal row holds its type in data2, street in data4, PO box in data5, then city, region,
        // postcode and country in data7 to data10. Organization holds company in data1, title in
        // data4 and department in data5.
        String[][] rows = { // mimetype suffix, then data1, data2, ...
            {"name", "Dr. Ann B. Smith", "Ann", "Smith", "Dr.", "B.", "Jr."},
            {"phone_v2", "+1 555 0100", "2"}, {"phone_v2", "+1 555 0101", "4"},
            {"phone_v2", "+1 555 0102", "7"}, {"email_v2", "ann@example.org", "1"},
            {"postal-address_v2", null, "2", null, "1 Main St", "PO 1", null, "Springfield", "IL",
                "62701", "USA"},
            {"organization", "Acme, Inc.", null, null, "Boss", "Sales"},
            {"note", "line one\nsemi; back\\ x" + "ü".repeat(40)}, {"nickname", "Annie"},
            {"website", "http://example.org/ann"}, {"contact_event", "1980-05-17", "3"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", id);
            values.put("mimetype", "vnd.android.cursor.item/" + row[0]);
            // row[i] lands in data<i>, so a null entry stores NULL in that column and later
            // entries keep their positions.
            for (int i = 1; i < row.length; i++) {
                values.put("data" + i, row[i]);
            }
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        // Phone types 2, 4 and 7 give TYPE=CELL, TYPE=WORK,FAX and no TYPE; email type 1 gives
        // HOME, and event type 3 gives BDAY. Comma, semicolon, backslash and newline are escaped.
        // The escaped NOTE up to " x" is 30 octets, and 22 two-octet ü bring it to 74. A 23rd
        // would pass 75, so the line breaks there with CRLF and a space before the last 18.
        assertEquals(card("UID:u-1", "FN:Dr. Ann B. Smith", "N:Smith;Ann;B.;Dr.;Jr.",
                "TEL;TYPE=CELL:+1 555 0100", "TEL;TYPE=WORK,FAX:+1 555 0101", "TEL:+1 555 0102",
                "EMAIL;TYPE=HOME:ann@example.org", "ADR;TYPE=WORK:PO 1;;1 Main St;Springfield;IL;62701;USA",
                "ORG:Acme\\, Inc.;Sales", "TITLE:Boss",
                // folded at 75 octets, "ü" being two
                "NOTE:line one\\nsemi\\; back\\\\ x" + "ü".repeat(22) + "\r\n " + "ü".repeat(18),
                "NICKNAME:Annie", "URL:http://example.org/ann", "BDAY:1980-05-17"), compose(id));

        // A second composer over the entity rows checks that a single createOneEntry call consumes
        // every row of the contact.
        VCardComposer composer = new VCardComposer(context, -1073741823, true);
        assertTrue(composer.init(RawContactsEntity.CONTENT_URI, null, "_id in (" + id + ")", null, null, null));
        assertNotNull(composer.createOneEntry());
        assertTrue("one card for all rows of a contact", composer.isAfterLast());
        // No raw contact has id + 1, so no card is made and the map entry is removed.
        assertEquals("dropped", compose(id + 1));
    }

    @Test
    public void cardSurvivesParseRowsCompose() throws Exception {
        // The input has group prefixes, lowercase property and parameter names, two TYPE
        // parameters, a bare PREF;CELL, the INTERNET email type, an unknown line with a quoted
        // colon in a parameter, and a NOTE folded mid-word.
        insert("u-2", card("item1.FN:Ann Smith", "N:Smith;Ann;;;", "item2.tel;type=home;TYPE=fax:+1 555",
                "TEL;PREF;CELL:+1 556", "EMAIL;TYPE=INTERNET,WORK:ann@work.example", "X-SKIP;A=\"b:c\":1",
                "ADR;TYPE=HOME:;;1 Main St;Town;;12345;Land", "ORG:Acme\\; Co;Sales", "TITLE:Boss",
                "NOTE:Line\\none\\; semi\\, com\r\n ma \\\\ slash", "NICKNAME:Annie", "URL:http://x.example",
                "BDAY:1980-05-17"));
        // In the result, groups are gone, the TYPE values merge as HOME,FAX, and PREF and INTERNET
        // are dropped. The X-SKIP line is lost without losing the card, "com" and "ma" are
        // rejoined, and the ORG and NOTE escapes are kept as written.
        assertEquals(card("UID:u-2", "FN:Ann Smith", "N:Smith;Ann;;;", "TEL;TYPE=HOME,FAX:+1 555",
                "TEL;TYPE=CELL:+1 556", "EMAIL;TYPE=WORK:ann@work.example",
                "ADR;TYPE=HOME:;;1 Main St;Town;;12345;Land", "ORG:Acme\\; Co;Sales", "TITLE:Boss",
                "NOTE:Line\\none\\; semi\\, comma \\\\ slash", "NICKNAME:Annie", "URL:http://x.example",
                "BDAY:1980-05-17"), compose(idOf("u-2")));
    }
}
