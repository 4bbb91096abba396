/*
 * Checks behaviour of the hierarchy beans: setId writes a numeric type onto the id it is given,
 * HierarchyFile merges keyword values by id and then by keyword type, and keyword values take
 * their name from their value and can be copied as reference values. Image markup reads tag values
 * out of its settings bytes, and HierarchySort orders by the text of the item's id. The keyword
 * helper builds the values that the merge tests feed to addKeywordValue.
 */
package com.brivolor.hierarchy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivolor.data.BooleanValue;
import com.brivolor.data.ByteValue;
import com.brivolor.data.DoubleValue;
import com.brivolor.data.EmptyId;
import com.brivolor.data.FloatValue;
import com.brivolor.data.GUIDId;
import com.brivolor.data.Id;
import com.brivolor.data.IntValue;
import com.brivolor.data.LongValue;
import com.brivolor.data.ReferenceValue;
import com.brivolor.data.ShortValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.TimestampValue;
import com.brivolor.data.Value;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import org.junit.Test;

public class HierarchyBeansTest
{
	/**
	 * The StringValue gets the name as well; the keyword type id is what addKeywordValue falls
	 * back on when no id matches.
	 */
	private static HierarchyKeywordValue keyword(String id, String name, String typeId, String value)
	{
		HierarchyKeywordValue kv = new HierarchyKeywordValue(new GUIDId(id), new StringValue(name, value));
		kv.setName(name);
		kv.setKeywordTypeId(new GUIDId(typeId));
		return kv;
	}

	@Test
	public void setIdStampsTheIdWithTheBeansType()
	{
		HierarchyObject[] beans = {new HierarchyFile(), new HierarchyFolder(), new HierarchyKeywordType(),
			new HierarchyKeywordValue(), new HierarchyImageMarkup(), new HierarchyImageMarkupText(),
			new HierarchyImageMarkupOverlay(), new HierarchyKeywordValueSet(), new HierarchySecurityPermissionType(),
			new HierarchySecurityRoleCondition(), new HierarchyMimeType(), new HierarchySecurityUserType(),
			new HierarchySecurityRoleType(), new HierarchySystemSettings(), new HierarchyUserProfileData(),
			new HierarchyVolume(), new HierarchyHistoryTransactionType()};
		// Parallel to beans: types[i] is the type expected for beans[i]; for example the markup,
		// markup text and markup overlay beans all give 9.
		int[] types = {0, 1, 3, 4, 9, 9, 9, 13, 30, 33, 34, 36, 37, 44, 45, 49, 58};
		for (int i = 0; i < beans.length; i++)
		{
			// Starting at type 99 proves that setId overwrote the type rather than left it.
			Id id = new GUIDId("g" + i, 99);
			beans[i].setId(id);
			assertSame(id, beans[i].getId());
			// The simple class name is the assert message, so a failure names the bean.
			assertEquals(beans[i].getClass().getSimpleName(), types[i], id.getType());
		}

		// The constructors go through the override too, and a shared id takes the last bean's type.
		GUIDId shared = new GUIDId("shared");
		// The id object itself is changed: the folder stamps 1 onto it, then the MIME type bean
		// stamps 34 onto the same object.
		new HierarchyFolder(shared, "f");
		assertEquals(1, shared.getType());
		new HierarchyMimeType(shared, "m");
		assertEquals(34, shared.getType());
		// A null id is accepted and kept as null.
		assertNull(new HierarchyVolume(null, "v").getId());
	}

	@Test
	public void fileAddsAndFindsKeywordValues() throws Exception
	{
		HierarchyFile file = new HierarchyFile(new GUIDId("f1"), "scan.tif");
		HierarchyKeywordValue author = keyword("a", "Author", "t1", "Ann");
		file.addKeywordValue(author);
		file.addKeywordValue(keyword("b", "Title", "t2", "Report"));
		// A null value is skipped, so the count stays at 2.
		file.addKeywordValue(null);
		assertEquals(2, file.getKeywordValues().length);
		// Lookup by name ignores case: "AUTHOR" finds "Author".
		assertSame(author, file.getKeywordValueByName("AUTHOR"));
		assertNull(file.getKeywordValueByName("Pages"));

		// The same id (ids compare ignoring case) replaces the entry in place.
		HierarchyKeywordValue[] held = file.getKeywordValues();
		HierarchyKeywordValue newAuthor = keyword("A", "Author", "t9", "Bob");
		file.addKeywordValue(newAuthor);
		// held, fetched before the add, now holds newAuthor at index 0: the array returned is the
		// file's own, and the replacement is made in place.
		assertSame(newAuthor, held[0]);
		// Without an id match, the first value of the same keyword type is replaced.
		HierarchyKeywordValue newTitle = keyword("c", "Title", "t2", "Summary");
		// The id "c" matches neither "a" nor "b", but type t2 matches Title, so Title is replaced
		// and the count stays 2.
		file.addKeywordValue(newTitle);
		assertEquals(2, file.getKeywordValues().length);
		assertSame(newTitle, file.getKeywordValueByName("title"));

		// Copies with empty ids (not yet saved) match on keyword type only.
		HierarchyKeywordValue[] refs = HierarchyKeywordValue.convertToReferenceValues(
			new HierarchyKeywordValue[] {keyword("d", "Pages", "t3", "7"), keyword("e", "Pages", "t3", "8")}, true);
		HierarchyFile copy = new HierarchyFile();
		copy.addKeywordValue(refs[0]);
		copy.addKeywordValue(refs[1]);
		// Both copies carry type t3 and empty ids, so the second replaces the first instead of
		// adding.
		assertEquals(1, copy.getKeywordValues().length);
		assertEquals("8", copy.getKeywordValueByName("pages").toString());
		// Passing true gives the copies empty ids, which is why they could match only on type.
		assertTrue(refs[1].getId() instanceof EmptyId);
	}

	@Test
	public void referenceCopiesWrapTheValueAndLeaveTheOriginal() throws Exception
	{
		HierarchyKeywordValue kv = new HierarchyKeywordValue(new GUIDId("k1"), new IntValue(42));
		// Without a name given, the name is the value's text: IntValue 42 gives "42".
		assertEquals("42", kv.getName());
		HierarchyKeywordValue[] copies = HierarchyKeywordValue.convertToReferenceValues(
			new HierarchyKeywordValue[] {kv}, false);
		// With false the copy keeps id "k1"; its value is wrapped in a ReferenceValue that still
		// prints "42", and the original keeps its IntValue.
		assertTrue(copies[0].getValue() instanceof ReferenceValue);
		assertEquals("42", copies[0].toString());
		assertEquals("k1", copies[0].getId().toString());
		assertTrue(kv.getValue() instanceof IntValue);
		// A null array gives null rather than an empty one.
		assertNull(HierarchyKeywordValue.convertToReferenceValues(null, true));
	}

	@Test
	public void keywordValuesPrintTheValuesTheyHold()
	{
		// Parallel to texts below; 1L << 40 prints as 1099511627776, the timestamp lacks the ".0"
		// that Timestamp.toString adds, and a default keyword value holds a value that prints
		// "null".
		Value[] values = {new BooleanValue(true), new ByteValue((byte)7), new ShortValue((short)-3), new LongValue(1L << 40),
			new FloatValue(1.5f), new DoubleValue(0.25), new StringValue("n", "text"),
			new TimestampValue(Timestamp.valueOf("2020-12-31 23:59:58")), new HierarchyKeywordValue().getValue()};
		String[] texts = {"true", "7", "-3", "1099511627776", "1.5", "0.25", "text", "2020-12-31 23:59:58", "null"};
		for (int i = 0; i < values.length; i++)
		{
			HierarchyKeywordValue kv = new HierarchyKeywordValue(null, values[i]);
			assertEquals(texts[i], kv.getName());
			assertEquals(texts[i], kv.toString());
		}
		// The name is taken once; a later value shows only in toString.
		HierarchyKeywordValue kv = new HierarchyKeywordValue(null, new IntValue(1));
		// The name was fixed from the first value; the new value shows only through toString.
		kv.setValue(new IntValue(2));
		assertEquals("1", kv.getName());
		assertEquals("2", kv.toString());
	}

	@Test
	public void imageMarkupReadsItsTagsFromItsSettings()
	{
		HierarchyImageMarkup markup = new HierarchyImageMarkup(new GUIDId("m1"), "note");
		// With no settings every tag reads as null.
		assertNull(markup.getFontSize());
		String picture = Base64.getEncoder().encodeToString("picture".getBytes());
		// Tags are matched ignoring case (FontSize, LINEHEIGHT, imagebytes) and the text is
		// trimmed, so " 12 " reads as "12"; imagebytes is Base64-decoded, and the missing
		// scaleHeight tag gives null.
		markup.setSettings(("<markup><FontSize> 12 </FontSize><scaleWidth>Wide</scaleWidth>"
			+ "<translucency>0.5</translucency><LINEHEIGHT>3</LINEHEIGHT><imagebytes>" + picture
			+ "</imagebytes><linetextgapheight>4</linetextgapheight></markup>").getBytes());
		assertEquals("12", markup.getFontSize());
		assertEquals("Wide", markup.getScaleWidth());
		assertEquals("0.5", markup.getTranslucency());
		assertEquals("3", markup.getLineHeight());
		assertEquals("4", markup.getLineTextGapHeight());
		assertArrayEquals("picture".getBytes(), markup.getImageBytes());
		assertNull(markup.getScaleHeight());

		// A tag at the very start, or a closing tag before the opening one, gives null.
		markup.setSettings("<fontsize>9</fontsize>".getBytes());
		assertNull(markup.getFontSize());
		// The closing tag precedes the opening one, so no value is found.
		markup.setSettings("<m></scaleheight><scaleheight>5</m>".getBytes());
		assertNull(markup.getScaleHeight());

		// The overlay keeps its own image bytes and ignores the settings tag.
		HierarchyImageMarkupOverlay overlay = new HierarchyImageMarkupOverlay();
		overlay.setSettings(("<m><imageBytes>" + picture + "</imageBytes></m>").getBytes());
		// The overlay ignores the tag and returns only what setImageBytes gave it.
		assertNull(overlay.getImageBytes());
		overlay.setImageBytes(new byte[] {1});
		assertArrayEquals(new byte[] {1}, overlay.getImageBytes());
	}

	@Test
	public void sortOrdersObjectsByTheirIds()
	{
		HierarchyObject b = new HierarchyFolder(new GUIDId("b-2"), "first by name");
		HierarchyObject a = new HierarchyFile(new GUIDId("a-1"), "second by name");
		HierarchyObject none = new HierarchyObject();
		HierarchySort[] sorts = {new HierarchySort(b), new HierarchySort(a), new HierarchySort(none), new HierarchySort()};
		// Sorted by text: items without an id and an empty sort both print "", so they come first,
		// then "a-1" before "b-2", whatever the bean names say.
		Arrays.sort(sorts, Comparator.comparing(HierarchySort::toString));
		assertEquals("", sorts[0].toString());
		assertEquals("", sorts[1].toString());
		assertSame(a, sorts[2].getItem());
		assertSame(b, sorts[3].getItem());
	}
}
