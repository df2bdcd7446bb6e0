/*
 * Renders a site-inspection message as an HTML fragment. The fragment starts with the shared style
 * block. It then holds either a one-column table with one row per inspection entry's site, or a
 * single heading when there are no entries. Site names are escaped before they go into cells.
 * buildBody is the only public entry, and the fragment it returns has no html or body tags.
 */
package com.elranix.glam.and.formatter;

import com.elranix.glam.and.InspectionEntry;
import com.elranix.glam.and.SiteInspectionMessageItem;

public class HtmlSiteInspectionFormatter extends HtmlBaseFormatter {
    
    /**
     * Builds one row per entry; for example, site "A&B" gives <tr><td style=...>A&amp;B</td></tr>.
     */
    private String buildLine(InspectionEntry entry) {
        String line = "";
        line = cell(escapeHtml(entry.getSite().getName()));
        
        return "<tr>" + line + "</tr>";
    }
    
    /**
     * Escapes the five HTML-significant characters, so "a<b" becomes "a&lt;b". Null passes through
     * as null and is then rendered as the text "null" by String.format.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public String buildBody(SiteInspectionMessageItem msg) {
        String individualMsg = "";
        individualMsg += generateStyle();
        // The count decides the branch: zero or less yields only the all-clear heading and no
        // table.
        if(msg.inspectionEntriesCount() > 0) {
            individualMsg += "<h5>The following sites did not perform a site inspection</h5>";
            individualMsg += tableBegin();
            individualMsg += "<tr>";
            individualMsg += header("Site");
            individualMsg += "</tr>";
            
            for (InspectionEntry entry: msg.getInspectionEntries()) {
                individualMsg += buildLine(entry);
            }
            individualMsg += "</table>";
        } else {
             individualMsg += "<h5>All the sites performed an inspection</h5>";
        }
        
        return individualMsg;
    }
}
