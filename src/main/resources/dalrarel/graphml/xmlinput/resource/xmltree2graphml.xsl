<?xml version="1.0" encoding="UTF-8"?>
<!-- Any XML file to GraphML: one node per element, indented by depth and stacked in document
     order, labelled with its name (and its name or id attribute), one edge from each element to
     each of its child elements, drawn as a tree. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://graphml.graphdrawing.org/xmlns" xmlns:y="http://www.yworks.com/xml/graphml">
  <xsl:output method="xml" indent="yes"/>

  <xsl:template match="/">
    <graphml>
    <key id="x" for="node" attr.name="x" attr.type="double"/>
    <key id="y" for="node" attr.name="y" attr.type="double"/>
    <key id="w" for="node" attr.name="width" attr.type="double"/>
    <key id="h" for="node" attr.name="height" attr.type="double"/>
    <key id="g" for="node" yfiles.type="nodegraphics"/>
    <key id="spx" for="edge" attr.name="sourcePortX" attr.type="double"/>
    <key id="bx" for="edge" attr.name="bendsX" attr.type="string"/>
    <key id="by" for="edge" attr.name="bendsY" attr.type="string"/>
      <graph id="G" edgedefault="directed">
        <xsl:for-each select="//*">
          <node id="{generate-id()}">
            <data key="x"><xsl:value-of select="count(ancestor::*) * 60"/></data>
            <data key="y"><xsl:value-of select="count(preceding::* | ancestor::*) * 45"/></data>
            <data key="w">140</data>
            <data key="h">30</data>
            <data key="g">
              <y:ShapeNode>
                <y:Fill color="#E0F0E0"/>
                <y:BorderStyle color="#000000"/>
                <y:NodeLabel>
                  <xsl:value-of select="name()"/>
                  <xsl:if test="@name | @id">
                    <xsl:value-of select="concat(' ', (@name | @id)[1])"/>
                  </xsl:if>
                </y:NodeLabel>
              </y:ShapeNode>
            </data>
          </node>
        </xsl:for-each>
        <xsl:for-each select="//*/*">
          <!-- down from the parent's left part, then right to the child -->
          <edge source="{generate-id(..)}" target="{generate-id()}">
            <data key="spx">-50</data>
            <data key="bx"><xsl:value-of select="(count(ancestor::*) - 1) * 60 + 20"/></data>
            <data key="by"><xsl:value-of select="count(preceding::* | ancestor::*) * 45 + 15"/></data>
          </edge>
        </xsl:for-each>
      </graph>
    </graphml>
  </xsl:template>
</xsl:stylesheet>
