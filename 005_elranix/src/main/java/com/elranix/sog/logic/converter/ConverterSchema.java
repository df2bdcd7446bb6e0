/*
 * Maps schema records between the persistence object GlamSchema and the API object Schema through
 * three static methods. fromDbo builds a new API object, toDbo builds a new persistence object,
 * and updateDbo overwrites an existing one in place. Both write paths copy only name, description,
 * width, height, x and y, so identifiers, deletion, validation and creation fields are never taken
 * from the API object.
 */
package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.Schema;
import com.elranix.sog.logic.dbo.GlamSchema;

public class ConverterSchema {

    public static Schema fromDbo(GlamSchema dbo)
    {
        Schema dso = new Schema();
        dso.setSchemaId(dbo.getSchemaId());
        dso.setName(dbo.getSchemaName());
        // Each newline in the description becomes the two characters backslash and n, so "a\nb"
        // comes out as a, backslash, n, b. toDbo and updateDbo store descriptions exactly as given
        // and do not undo this.
        if (dbo.getSchemaDescription().contains("\n")){
            dso.setDescription(dbo.getSchemaDescription().replace("\n", "\\n"));

        }else{
            dso.setDescription(dbo.getSchemaDescription());
        }

        dso.setWidth(dbo.getSchemaWidth());
        dso.setHeight(dbo.getSchemaHeight());
        dso.setX(dbo.getSchemaX());
        dso.setY(dbo.getSchemaY());

        // A null deletion flag reads as not deleted.
        dso.setDeleted(dbo.getIsDeleted() == null ? false : dbo.getIsDeleted());

        dso.setIsValidated(dbo.getSchemaValid());
        dso.setValidatedOnA(dbo.getSchemaValidatedOnByUserA());
        dso.setValidatedOnB(dbo.getSchemaValidatedOnByUserB());
        dso.setCreatedOn(dbo.getSchemaCreatedOn());

        return dso;
    }

    public static GlamSchema toDbo(Schema apiObject)
    {
        GlamSchema dbo = new GlamSchema();

        dbo.setSchemaName(apiObject.getName());
        dbo.setSchemaDescription(apiObject.getDescription());
        dbo.setSchemaWidth(apiObject.getWidth());
        dbo.setSchemaHeight(apiObject.getHeight());
        dbo.setSchemaX(apiObject.getX());
        dbo.setSchemaY(apiObject.getY());
        return dbo;
    }

    public static void updateDbo(GlamSchema modifyToUpdate, Schema apiObject)
    {
        modifyToUpdate.setSchemaName(apiObject.getName());
        modifyToUpdate.setSchemaDescription(apiObject.getDescription());
        modifyToUpdate.setSchemaWidth(apiObject.getWidth());
        modifyToUpdate.setSchemaHeight(apiObject.getHeight());
        modifyToUpdate.setSchemaX(apiObject.getX());
        modifyToUpdate.setSchemaY(apiObject.getY());
    }
}
