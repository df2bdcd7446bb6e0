/*
 * Looks up a keyholder from a row's firstname cell, and also from the lastname cell when that
 * column is mapped.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.dbo.query.QueryKeyholder;

import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;

public class KeyholderParser extends ColumnParser<KeyholderParserResult> {

    /**
     * True when a lastname column is mapped, meaning its index is zero or more; it decides which
     * lookup parse uses.
     */
    private final boolean both;
    private final int indexLastname;

    public KeyholderParser(int idxFirstname, int idxLastname) {
        super(idxFirstname);
        this.both = idxLastname >= 0;
        this.indexLastname = idxLastname;
    }

    @Override
    public KeyholderParserResult parse(Session session, Row row) {
        String firstName = this.readCellString(row.getCell(this.index));
        QueryKeyholder queryKeyholder = new QueryKeyholder(session);
        // With both names, the first keyholder matching both is taken. Otherwise only the first
        // name is matched, so holders who share a first name resolve to a single result.
        if (this.both) {
            String lastName = this.readCellString(row.getCell(this.indexLastname));
            return new KeyholderParserResult(queryKeyholder.findFirstByFirstnameAndLastname(firstName, lastName), firstName, lastName);
        }
        else {
            return new KeyholderParserResult(queryKeyholder.findFirstByFirstname(firstName), firstName);
        }
    }

    /**
     * The preview checks this for a value of zero or more to decide whether to output a lastname.
     */
    public int getIndexLastname() {
        return indexLastname;
    }

}
