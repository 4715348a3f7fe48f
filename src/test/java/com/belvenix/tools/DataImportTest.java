/*
 * Checks how DataImport reads delimited text from a StringReader into row maps, with no server
 * involved. One test changes a setting between two calls on the same importer, and another reads
 * getErrors after a call.
 */
package com.belvenix.tools;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// the rules DataImport reads rows by: delimiters and quoting, column remaps, translaters
public class DataImportTest {

    @Test
    public void quotedValuesKeepDelimitersAndDoubledQuotes() throws Exception {
        // Commas inside quotes stay in the value, and a doubled quote becomes one quote.
        List<Map> rows = new DataImport().importToRows(new StringReader("name,note\n\"Pens, blue\",\"say \"\"hi\"\"\"\nInk,\n"));
        assertEquals(Map.of("name", "Pens, blue", "note", "say \"hi\""), rows.get(0));
        // an empty value is left out of its row
        assertEquals(Map.of("name", "Ink"), rows.get(1));
        // With a tab as delimiter, a comma is ordinary text.
        List<Map> tabbed = new DataImport(DataImport.DELIMITED, "\t").importToRows(new StringReader("a\tb\n1,2\t3\n"));
        assertEquals(Map.of("a", "1,2", "b", "3"), tabbed.get(0));
    }

    @Test
    public void remapRenamesAndDropsColumns() throws Exception {
        DataImport importer = new DataImport();
        String csv = "Item,Cost,Extra\nPen,2,x\n";
        // By default only remapped columns are kept, so Cost and Extra are dropped.
        assertEquals(Map.of("itemName", "Pen", "unitCost", "2"),
                     importer.importToRows(new StringReader(csv), Map.of("Item", "itemName", "Cost", "unitCost")).get(0));
        importer.setKeepNonRemappedColumns(true);
        // Columns without a remap then keep their header names.
        assertEquals(Map.of("itemName", "Pen", "Cost", "2", "Extra", "x"),
                     importer.importToRows(new StringReader(csv), Map.of("Item", "itemName")).get(0));
    }

    // a value its translater can't read drops the row and is reported by line
    @Test
    public void translatersTypeValuesAndReportBadOnes() throws Exception {
        DataImport importer = new DataImport();
        List<Map> rows = importer.importToRows(new StringReader("name,count\nPen,3\nInk,many\n"), (Map)null,
                                               Map.of("count", "parseNumber"));
        assertEquals(1, rows.size());
        assertEquals(3, ((Number)rows.get(0).get("count")).intValue());
        assertEquals(Arrays.asList(3), Arrays.asList(importer.getErrors().keySet().toArray()));
    }
}
