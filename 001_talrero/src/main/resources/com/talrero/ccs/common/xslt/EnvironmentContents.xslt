<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the contents of a deployment archive (root/EnvName, root/FileSystem/fs_element with
     logicalHostname, logicalServer and actualPath) into contents.html: one row per logical
     server, naming the folder of the archive that holds its files. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/root">
    <html>
      <head><title>Environment <xsl:value-of select="EnvName"/></title></head>
      <body>
        <h1>Environment <xsl:value-of select="EnvName"/></h1>
        <p>Copy the config folder under each path to the configuration folder of the logical
          server on its host.</p>
        <table border="1">
          <tr><th>Host</th><th>Logical server</th><th>Path in archive</th></tr>
          <xsl:for-each select="FileSystem/fs_element">
            <xsl:sort select="actualPath"/>
            <tr>
              <td><xsl:value-of select="logicalHostname"/></td>
              <td><xsl:value-of select="logicalServer"/></td>
              <td><xsl:value-of select="actualPath"/>/config</td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
