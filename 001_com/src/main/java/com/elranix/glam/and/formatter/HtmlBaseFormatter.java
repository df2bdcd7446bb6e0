/*
 * Supplies the shared HTML pieces for email bodies: a style block, plus table, header and data
 * cell tags that each repeat the same border style inline. Subclasses join these strings together.
 * Content is inserted exactly as given, so callers must escape it first.
 */
package com.elranix.glam.and.formatter;

public abstract class HtmlBaseFormatter {
    
    protected String generateStyle() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<style>");
        sb.append("table, th, td {\n  border: 1px solid black;\n  border-collapse: collapse;\n}");
        sb.append("</style>");
        
        return sb.toString();
    }
    
    protected String inlineStyle() {
        return "style=\"border: 1px solid black;border-collapse: collapse\"";
    }
    
    protected String tableBegin() {
        return String.format("<table %s>", inlineStyle());
    }
    
    protected String cell(String content) {
        return String.format("<td %s>%s</td>", inlineStyle(), content);
    }
    
    protected String header(String content) { 
        return String.format("<th %s>%s</th>", inlineStyle(), content);
    }
}
