package com.vellatro.xmlserializer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes one XML document with a root element. The root is given to serialize and may still get
 * children until close, which writes the whole document, declaring every namespace on the root.
 */
public class XmlSerializer {

    private final Writer mWriter;
    private final XmlNamespaceRegistry mRegistry = new XmlNamespaceRegistry();
    private XmlElement mRoot;

    public XmlSerializer(Writer writer) {
        mWriter = writer;
    }

    public void registerNamespace(String namespace) throws InvalidValueException {
        mRegistry.register(namespace);
    }

    public void serialize(XmlElement root) throws InvalidStateException {
        if (mRoot != null) {
            throw new InvalidStateException("a document has one root element");
        }
        root.setDepth(0);
        mRoot = root;
    }

    public void close() throws IOException, InvalidStateException, InvalidValueException {
        if (mRoot == null) {
            throw new InvalidStateException("nothing to serialize");
        }
        mRoot.setNamespaceRegistry(mRegistry);
        mWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        mRoot.open(mWriter);
        mRoot.close();
        mWriter.flush();
    }
}
