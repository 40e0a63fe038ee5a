// Stand-in for the host's resource pack info (resource.ResourcePackInfo): which pack, its version, where it is
// served and where it is kept on the device.
package resource

class ResourcePackInfo(id: String, version: Int, url: String, localPath: String)
