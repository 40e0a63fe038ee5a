// Stand-in for the host's resource pack info (resource.ResourcePackInfo): which pack, its version, where it is
// served and where it is kept on the device.
package resource

class ResourcePackInfo(val id: String, val version: Int, val url: String, val localPath: String)
