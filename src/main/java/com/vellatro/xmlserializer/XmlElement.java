/*
 * Writes an element tree in two passes. setNamespaceRegistry walks down the tree, registering each
 * element's namespace and giving each child a depth one below its parent. Then open writes only
 * the start tag, and close opens and closes every child in turn before the end tag. The whole
 * subtree is therefore written inside the root's close, and the root at depth 0 declares every
 * registered namespace.
 */
package com.vellatro.xmlserializer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An element with a namespace, a local name and child elements or text. state is 0 until the
 * start tag is written, 1 while the element is open and 2 once its end tag is written; children
 * can be added until then.
 */
public class XmlElement extends XmlAbstractNode {

    private final String mNamespace;
    private final String mName;
    private final List<XmlAbstractNode> mChildren = new ArrayList<XmlAbstractNode>();
    private XmlNamespaceRegistry mRegistry;
    private Writer mWriter;

    public XmlElement(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public void add(XmlElement element) throws InvalidStateException {
        addNode(element);
    }

    public void addText(String text) throws InvalidStateException {
        addNode(new Text(text));
    }

    private void addNode(XmlAbstractNode node) throws InvalidStateException {
        if (state == 2) {
            throw new InvalidStateException("element " + mName + " is already closed");
        }
        mChildren.add(node);
    }

    @Override
    void setNamespaceRegistry(XmlNamespaceRegistry namespaces) throws InvalidValueException {
        if (mName == null || mName.length() == 0) {
            throw new InvalidValueException("empty element name");
        }
        namespaces.register(mNamespace);
        mRegistry = namespaces;
        for (XmlAbstractNode child : mChildren) {
            // Depth is set before recursing, so a child's own children count from the child's
            // depth.
            child.setDepth(getDepth() + 1);
            child.setNamespaceRegistry(namespaces);
        }
    }

    @Override
    void open(Writer writer) throws IOException, InvalidStateException, InvalidValueException {
        if (state != 0) {
            throw new InvalidStateException("element " + mName + " is already open");
        }
        // Only setNamespaceRegistry sets the registry, so opening an element that never went
        // through it throws here.
        if (mRegistry == null) {
            throw new InvalidStateException("no namespace registry for " + mName);
        }
        mWriter = writer;
        writer.write("<" + mRegistry.getPrefix(mNamespace) + ":" + mName);
        // The registry pass covers the whole tree before anything is written, so the root's
        // declarations include namespaces used anywhere below it, e.g. xmlns:n0 and xmlns:n1.
        if (getDepth() == 0) {
            for (Map.Entry<String, String> ns : mRegistry.getPrefixes().entrySet()) {
                writer.write(" xmlns:" + ns.getValue() + "=\"" + escape(ns.getKey()) + "\"");
            }
        }
        writer.write(">");
        state = 1;
    }

    @Override
    void close() throws IOException, InvalidStateException, InvalidValueException {
        if (state != 1) {
            throw new InvalidStateException("element " + mName + " is not open");
        }
        for (XmlAbstractNode child : mChildren) {
            child.open(mWriter);
            child.close();
        }
        mWriter.write("</" + mRegistry.getPrefix(mNamespace) + ":" + mName + ">");
        state = 2;
    }

    static String escape(String text) {
        // & is replaced first so the & of the entities added after it is not escaped again: a<b
        // becomes a&lt;b, not a&amp;lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Character data inside an element, written escaped.
     */
    static class Text extends XmlAbstractNode {
        private final String mText;

        Text(String text) {
            mText = text;
        }

        @Override
        void open(Writer writer) throws IOException {
            writer.write(escape(mText));
        }

        @Override
        void close() {
        }

        @Override
        void setNamespaceRegistry(XmlNamespaceRegistry namespaces) {
        }
    }
}
