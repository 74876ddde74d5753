<?xml version="1.0" encoding="UTF-8"?>
<!-- OWL ontology (RDF/XML) to GraphML: one node per named class (four to a row), one edge from
     each class to each superclass of the file it names with rdfs:subClassOf. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://graphml.graphdrawing.org/xmlns" xmlns:y="http://www.yworks.com/xml/graphml"
    xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:rdfs="http://www.w3.org/2000/01/rdf-schema#"
    xmlns:owl="http://www.w3.org/2002/07/owl#" exclude-result-prefixes="rdf rdfs owl">
  <xsl:output method="xml" indent="yes"/>
  <xsl:key name="class" match="owl:Class[@rdf:about]" use="@rdf:about"/>
  <xsl:key name="class" match="owl:Class[@rdf:ID]" use="concat('#', @rdf:ID)"/>

  <xsl:template match="/">
    <graphml>
    <key id="x" for="node" attr.name="x" attr.type="double"/>
    <key id="y" for="node" attr.name="y" attr.type="double"/>
    <key id="w" for="node" attr.name="width" attr.type="double"/>
    <key id="h" for="node" attr.name="height" attr.type="double"/>
    <key id="g" for="node" yfiles.type="nodegraphics"/>
      <graph id="G" edgedefault="directed">
        <xsl:for-each select="//owl:Class[@rdf:about or @rdf:ID]">
          <node id="{generate-id()}">
            <data key="x"><xsl:value-of select="((position() - 1) mod 4) * 160"/></data>
            <data key="y"><xsl:value-of select="floor((position() - 1) div 4) * 90"/></data>
            <data key="w">120</data>
            <data key="h">30</data>
            <data key="g">
              <y:ShapeNode>
                <y:Fill color="#FFE8B0"/>
                <y:BorderStyle color="#000000"/>
                <y:NodeLabel>
                  <xsl:choose>
                    <xsl:when test="rdfs:label"><xsl:value-of select="rdfs:label"/></xsl:when>
                    <xsl:when test="@rdf:ID"><xsl:value-of select="@rdf:ID"/></xsl:when>
                    <xsl:when test="contains(@rdf:about, '#')"><xsl:value-of select="substring-after(@rdf:about, '#')"/></xsl:when>
                    <xsl:otherwise><xsl:value-of select="@rdf:about"/></xsl:otherwise>
                  </xsl:choose>
                </y:NodeLabel>
                <y:Shape type="ellipse"/>
              </y:ShapeNode>
            </data>
          </node>
        </xsl:for-each>
        <xsl:for-each select="//owl:Class[@rdf:about or @rdf:ID]/rdfs:subClassOf[key('class', @rdf:resource)]">
          <edge source="{generate-id(..)}" target="{generate-id(key('class', @rdf:resource))}"/>
        </xsl:for-each>
      </graph>
    </graphml>
  </xsl:template>
</xsl:stylesheet>
