/*
 * Stand-in for the data grid platform's processing-unit deployment (served by no registry). A
 * unit whose archive holds META-INF/spring/pu.xml with an embedded-space element is stateful: it
 * holds that space, named by the element's space-name or name attribute, where ${key} is read
 * from the context properties.
 */
package org.openspaces.admin.pu;

import org.openspaces.admin.pu.config.Deployment;
import org.openspaces.admin.pu.config.ProcessingUnitConfig;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

public class ProcessingUnitDeployment extends Deployment<ProcessingUnitDeployment> {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    public ProcessingUnitDeployment(File archive) {
        super(archive.getName().replaceFirst("\\.[^.]*$", ""), archive);
    }

    @Override
    public ProcessingUnitConfig create() {
        String spaceName = spaceName(config.getArchive(), config.getContextProperties());
        if (spaceName != null) {
            setContextProperty("space.name", spaceName);
        }
        return config;
    }

    private static String spaceName(File archive, Map<String, String> properties) {
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry puXml = zip.getEntry("META-INF/spring/pu.xml");
            if (puXml == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(puXml)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                NodeList spaces = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "embedded-space");
                if (spaces.getLength() == 0) {
                    return null;
                }
                Element space = (Element) spaces.item(0);
                String name = space.hasAttribute("space-name") ? space.getAttribute("space-name") : space.getAttribute("name");
                Matcher m = PLACEHOLDER.matcher(name);
                return m.matches() ? properties.get(m.group(1)) : name;
            }
        } catch (Exception e) {
            // not a readable archive: a stateless unit
            return null;
        }
    }
}
