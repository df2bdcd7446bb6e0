/*
 * Renders the unsafe-lock part of a message as an HTML fragment. After the shared style block come
 * up to two tables, one for locks left open and one for keys not docked. Each table is emitted
 * only when its list is non-empty. Both tables use the same columns, and the same flag adds an
 * optional Keyholder column to both headers and rows, so they stay aligned. All entry text is
 * escaped before it goes into a cell.
 */
package com.elranix.glam.and.formatter;

import com.elranix.glam.and.MessageItem;
import com.elranix.glam.and.UnsafeEntry;

public class HtmlUnsafeFormatter extends HtmlBaseFormatter {
    
    /**
     * Cell order must match the headers in buildBody: an optional keyholder shown as "name
     * surname", then site, lock and detection time.
     */
    private String buildLine(UnsafeEntry entry, boolean includeKeyholder) {
        String line = "";
        if (includeKeyholder) {
            line += cell(escapeHtml(String.format("%s %s", entry.getKeyholder().getName(), entry.getKeyholder().getSurname())));
        }
        
        // A missing site, or an empty site name, still emits an empty cell so the lock and time
        // columns don't shift left.
        if (entry.getSite() != null && !entry.getSite().getName().isEmpty()) {
            line += cell(escapeHtml(entry.getSite().getName()));
        } else {
            line += cell("");
        }
        
        line += cell(escapeHtml(entry.getLock().getName()));
        line += cell(escapeHtml(entry.getDetectedOn().toString()));

        return "<tr>" + line + "</tr>";
    }
    
    /**
     * Uses the same five-character escaping as the site-inspection formatter; a null stays null.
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
    
    public String buildBody(MessageItem msg, boolean includeKeyholder) {
        String individualMsg = "";
        individualMsg += generateStyle();
        if (!msg.getUnsafeOpenEntries().isEmpty()) {
            individualMsg += "<h5>Unsafe locks left open</h5>";
            individualMsg += tableBegin();
            individualMsg += "<tr>";
            if (includeKeyholder) {
                individualMsg += header("Keyholder");
            }
            
            individualMsg += header("Site");
            individualMsg += header("Lock");
            individualMsg += header("Detected On");
            individualMsg += "</tr>";

            for (UnsafeEntry unsafeEntry: msg.getUnsafeOpenEntries()) {
                individualMsg += buildLine(unsafeEntry, includeKeyholder);
            }
            individualMsg += "</table>";
        }
        // This list is checked independently of the first one, so a message can yield both tables,
        // one table, or only the style block.
        if(!msg.getUnsafeEntries().isEmpty()) {
            individualMsg += "<h5>Unsafe due to key not being docked</h5>";
            individualMsg += tableBegin();
            individualMsg += "<tr>";
            if (includeKeyholder) {
                individualMsg += header("Keyholder");
            }
            individualMsg += header("Site");
            individualMsg += header("Lock");
            individualMsg += header("Detected On");
            individualMsg += "</tr>";

            for (UnsafeEntry unsafeEntry: msg.getUnsafeEntries()) {
                individualMsg += buildLine(unsafeEntry, includeKeyholder);
            }
            individualMsg += "</table>";
        }
        
        return individualMsg;
    }
}
