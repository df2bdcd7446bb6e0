/*
 * A JAXB XmlAdapter between PaginationList values and a plain Object form; marshal and unmarshal
 * both throw UnsupportedOperationException for every input, so no conversion takes place.
 */
import com.elranix.krest.base.PaginationList;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PaginationAdapter extends XmlAdapter<Object, PaginationList<?>> {

    @Override
    public Object marshal(PaginationList<?> paginationList) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PaginationList<?> unmarshal(Object value) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
