<?xml version="1.0" encoding="UTF-8"?>
<!-- Ant build file to GraphML: one node per target (four to a row), one edge from each target
     named in a target's depends list to that target. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://graphml.graphdrawing.org/xmlns" xmlns:y="http://www.yworks.com/xml/graphml">
  <xsl:output method="xml" indent="yes"/>
  <xsl:key name="target" match="project/target" use="@name"/>

  <xsl:template match="/">
    <graphml>
    <key id="x" for="node" attr.name="x" attr.type="double"/>
    <key id="y" for="node" attr.name="y" attr.type="double"/>
    <key id="w" for="node" attr.name="width" attr.type="double"/>
    <key id="h" for="node" attr.name="height" attr.type="double"/>
    <key id="g" for="node" yfiles.type="nodegraphics"/>
      <graph id="G" edgedefault="directed">
        <xsl:for-each select="project/target">
          <node id="{generate-id()}">
            <data key="x"><xsl:value-of select="((position() - 1) mod 4) * 160"/></data>
            <data key="y"><xsl:value-of select="floor((position() - 1) div 4) * 90"/></data>
            <data key="w">120</data>
            <data key="h">30</data>
            <data key="g">
              <y:ShapeNode>
                <y:Fill color="#CCE0FF"/>
                <y:BorderStyle color="#000000"/>
                <y:NodeLabel><xsl:value-of select="@name"/></y:NodeLabel>
                <y:Shape type="roundrectangle"/>
              </y:ShapeNode>
            </data>
          </node>
        </xsl:for-each>
        <xsl:for-each select="project/target[@depends]">
          <xsl:call-template name="depends">
            <xsl:with-param name="list" select="@depends"/>
            <xsl:with-param name="to" select="generate-id()"/>
          </xsl:call-template>
        </xsl:for-each>
      </graph>
    </graphml>
  </xsl:template>

  <!-- One edge per name of the comma-separated list that names a target of the file. -->
  <xsl:template name="depends">
    <xsl:param name="list"/>
    <xsl:param name="to"/>
    <xsl:variable name="head" select="normalize-space(substring-before(concat($list, ','), ','))"/>
    <xsl:variable name="rest" select="substring-after($list, ',')"/>
    <xsl:if test="$head != '' and key('target', $head)">
      <edge source="{generate-id(key('target', $head))}" target="{$to}"/>
    </xsl:if>
    <xsl:if test="normalize-space($rest) != ''">
      <xsl:call-template name="depends">
        <xsl:with-param name="list" select="$rest"/>
        <xsl:with-param name="to" select="$to"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
