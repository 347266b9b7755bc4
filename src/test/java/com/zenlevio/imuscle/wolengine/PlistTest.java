/*
 * Builds binary property lists two ways and reads them with the app's BinaryParser. The first is a
 * keyed archive written with the com.dd.plist library whose object references go past 127;
 * WOLUnarchiver must follow them to a string. The second is a workout with one set, written to a
 * temporary file and parsed back by the app's own PropertyListParser, with each value read as text
 * the way the import does.
 */
package com.zenlevio.imuscle.wolengine;

import static org.junit.Assert.assertEquals;

import com.zenlevio.imuscle.wolengine.BinaryParser.BinaryPropertyListParser;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSArray;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.BinaryParser.PropertyListParser;
import com.zenlevio.imuscle.wolengine.WOLClasses.WOLUnarchiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlistTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void archiveIndexesPast127AreUnsigned() throws Exception {
        // Fills 200 slots with "$null" so that the string lands at index 200 and its class at 201,
        // both above 127, the largest positive signed byte.
        com.dd.plist.NSArray objects = new com.dd.plist.NSArray(202);
        for (int i = 0; i < 200; i++) {
            objects.setValue(i, "$null");
        }
        com.dd.plist.NSDictionary string = new com.dd.plist.NSDictionary();
        string.put("NS.string", "Deltoid");
        // As a signed Java byte, (byte) 201 is -55, so the parser must treat the UID byte as
        // unsigned to reach index 201.
        string.put("$class", new com.dd.plist.UID("class", new byte[]{(byte) 201}));
        objects.setValue(200, string);
        com.dd.plist.NSDictionary stringClass = new com.dd.plist.NSDictionary();
        stringClass.put("$classes", new com.dd.plist.NSArray(new com.dd.plist.NSString("NSMutableString")));
        objects.setValue(201, stringClass);
        com.dd.plist.NSDictionary top = new com.dd.plist.NSDictionary();
        // The unarchiver starts from $top.root, here object 200.
        top.put("root", new com.dd.plist.UID("root", new byte[]{(byte) 200}));
        com.dd.plist.NSDictionary archive = new com.dd.plist.NSDictionary();
        archive.put("$top", top);
        archive.put("$objects", objects);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        com.dd.plist.PropertyListParser.saveAsBinary(archive, bytes);

        NSDictionary root = (NSDictionary) BinaryPropertyListParser.parse(bytes.toByteArray());
        // Unarchiving follows root to object 200 and its $class to 201 (NSMutableString), giving a
        // string with the NS.string text.
        assertEquals("Deltoid", new WOLUnarchiver().extractObject(root).toString());
    }

    @Test
    public void workoutExportReadsBackAsTheImportParsesIt() throws Exception {
        NSDictionary set = new NSDictionary();
        set.put("repeats", 8);
        set.put("weight", (Number) 12.5f);
        set.put("hasWeight", true);
        set.put("limbs", "both");
        NSArray sets = new NSArray(1);
        sets.setValue(0, set);
        NSDictionary workout = new NSDictionary();
        workout.put("sets", sets);
        File file = this.mFolder.newFile("workout.data");

        PropertyListParser.saveAsBinary(workout, file);

        // Each value is read back with toString and then parsed, so the check covers the text form
        // the import relies on.
        NSDictionary read = (NSDictionary) ((NSArray) ((NSDictionary) PropertyListParser.parse(file)).get("sets")).objectAtIndex(0);
        assertEquals(8, (int) Integer.valueOf(read.get("repeats").toString()));
        // A delta of 0 needs 12.5 back exactly; 12.5 has an exact binary float form, so a text
        // round trip can keep it.
        assertEquals(12.5f, Float.valueOf(read.get("weight").toString()), 0f);
        assertEquals(true, Boolean.valueOf(read.get("hasWeight").toString()));
        assertEquals("both", read.get("limbs").toString());
    }
}
