// Stand-in for the host's resource load task (resource.ResourceLoadTask): loads the landscape's resources.
// No art ships, so it succeeds at once with nothing loaded.
package resource

import rs.core.task.Task

class ResourceLoadTask : Task()
