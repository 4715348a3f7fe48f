<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a WSDL (XML.loadWSDL, the loadWSDL tag) into data source definitions: a List of one DataSource
     for each complexType of its schema, named by the type, with a field for each element it holds (the
     field's type the XML Schema type's, a complex type by its name; multiple when it may repeat). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="/">
        <List>
            <xsl:for-each select="//*[local-name()='complexType'][@name]">
                <DataSource ID="{@name}">
                    <fields>
                        <xsl:for-each select=".//*[local-name()='element'][@name]">
                            <field name="{@name}">
                                <xsl:attribute name="type"><xsl:call-template name="type"/></xsl:attribute>
                                <xsl:if test="@maxOccurs='unbounded'"><xsl:attribute name="multiple">true</xsl:attribute></xsl:if>
                            </field>
                        </xsl:for-each>
                    </fields>
                </DataSource>
            </xsl:for-each>
        </List>
    </xsl:template>

    <xsl:template name="type">
        <xsl:variable name="local">
            <xsl:choose>
                <xsl:when test="contains(@type, ':')"><xsl:value-of select="substring-after(@type, ':')"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="@type"/></xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <xsl:choose>
            <xsl:when test="$local='string'">text</xsl:when>
            <xsl:when test="$local='long' or $local='int' or $local='integer' or $local='short'">integer</xsl:when>
            <xsl:when test="$local='double' or $local='float' or $local='decimal'">float</xsl:when>
            <xsl:when test="$local='dateTime'">datetime</xsl:when>
            <xsl:otherwise><xsl:value-of select="$local"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
