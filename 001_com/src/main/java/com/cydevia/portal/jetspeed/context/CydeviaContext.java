/*
 * Holds the project, group, user and role ids for one portal request. processURL strips /project/,
 * /group/ and /role/ segments from a path into request attributes. The getCydeviaContext methods
 * read those attributes, fall back to the "project" request parameter, and cache the built context
 * as a request attribute. For the RequestContext variant, processURL therefore has to run before
 * the context is first built, or its values are not picked up.
 */
package com.cydevia.portal.jetspeed.context;

import javax.portlet.PortletRequest;

import org.apache.jetspeed.request.RequestContext;

public class CydeviaContext {

	public static final String CYDEVIA_CONTEXT_KEY = "cydeviaContext";

	public static final String CYDEVIA_PROJECT_ID_KEY = "projectId";

	public static final String CYDEVIA_PROJECT_PATH = "/project/";

	public static final String CYDEVIA_GROUP_ID_KEY = "groupId";

	public static final String CYDEVIA_GROUP_PATH = "/group/";

	public static final String CYDEVIA_ROLE_PATH = "/role/";

	public static final String CYDEVIA_ROLE_ID_KEY = "roleId";

	/**
	 * Holds the group id read from the request; it is returned by getProjectGroupId.
	 */
	private String projectGroupPath;

	private String projectId;

	private String userId;

	private String roleId;

	/**
	 * Builds the context once per request and caches it under CYDEVIA_CONTEXT_KEY. Later calls
	 * return the cached instance even if the request attributes have changed since.
	 */
	public static CydeviaContext getCydeviaContext(
			PortletRequest renderRequest) {
		final CydeviaContext cydeviaContext = (CydeviaContext) renderRequest
				.getAttribute(CYDEVIA_CONTEXT_KEY);
		if (null == cydeviaContext) {
			final String projectId;
			String pId = (String) renderRequest
					.getAttribute(CYDEVIA_PROJECT_ID_KEY);
			// A project id set as an attribute, for example by processURL, takes priority over the
			// "project" request parameter.
			if (null == pId) {
				projectId = renderRequest.getParameter("project");
			} else {
				projectId = pId;
			}

			final String projectGroupId = (String) renderRequest
					.getAttribute(CYDEVIA_GROUP_ID_KEY);

			final String roleId = (String) renderRequest.getAttribute(CYDEVIA_ROLE_ID_KEY);
			// The user principal must be present, since its name becomes the user id.
			final CydeviaContext pContext = new CydeviaContext(
					projectGroupId, projectId, renderRequest.getUserPrincipal()
							.getName(), roleId);
			renderRequest.setAttribute(CYDEVIA_CONTEXT_KEY, pContext);
			return pContext;
		}

		return cydeviaContext;
	}

	/**
	 * Works like the portlet variant, but reads the "project" parameter from the underlying
	 * request and leaves the user id null. The result is cached the same way, so later calls
	 * ignore attributes that change afterwards.
	 */
	public static CydeviaContext getCydeviaContext(
			RequestContext requestContext) {
		final CydeviaContext cydeviaContext = (CydeviaContext) requestContext
				.getAttribute(CYDEVIA_CONTEXT_KEY);
		if (null == cydeviaContext) {
			final String projectId;
			String pId = (String) requestContext
					.getAttribute(CYDEVIA_PROJECT_ID_KEY);
			if (null == pId) {
				projectId = requestContext.getRequest().getParameter("project");
			} else {
				projectId = pId;
			}

			final String projectGroupId = (String) requestContext
					.getAttribute(CYDEVIA_GROUP_ID_KEY);

			final String roleId = (String) requestContext
					.getAttribute(CYDEVIA_ROLE_ID_KEY);
			final CydeviaContext pContext = new CydeviaContext(
					projectGroupId, projectId, null, roleId);
			requestContext.setAttribute(CYDEVIA_CONTEXT_KEY, pContext);
			return pContext;
		}

		return cydeviaContext;
	}

	/**
	 * Consumes up to three leading segments in fixed order, project then group then role, stores
	 * each id as a request attribute and returns the rest of the path.
	 */
	public static String processURL(String url, RequestContext context) {
		String path = url;

		// Example: "/project/p1/wiki" finds the slash at index 11, stores "p1" and continues with
		// "/wiki".
		if (path.startsWith(CYDEVIA_PROJECT_PATH)) {
			// The project id ends at the next slash, or with the path.
			int projectEnd = path.indexOf("/", CYDEVIA_PROJECT_PATH.length());
			if (projectEnd == -1) {
				projectEnd = path.length();
			}
			final String project = path.substring(
					CYDEVIA_PROJECT_PATH.length(), projectEnd);
			context.setAttribute(CYDEVIA_PROJECT_ID_KEY, project);
			path = path.substring(projectEnd);
		}
		if (path.startsWith(CYDEVIA_GROUP_PATH)) {
			// A group id may contain slashes, so it ends at the last "/projects", else the last
			// "/administration", else the last "/system". For example, "/group/a/b/projects" gives
			// the group "a/b" and the path "/projects".
			int groupEndIdx = path.lastIndexOf("/projects");
			if (groupEndIdx == -1) {
				groupEndIdx = path.lastIndexOf("/administration");
			}
			if (groupEndIdx == -1) {
				groupEndIdx = path.lastIndexOf("/system");
			}
			final int roleIdx = path.lastIndexOf(CYDEVIA_ROLE_PATH);
			// When both a section marker and "/role/" are found, the earlier one ends the group.
			// When only one is found, max picks it because the other is -1.
			if (groupEndIdx >= 0 && roleIdx >= 0) {
				groupEndIdx = Math.min(groupEndIdx, roleIdx);
			} else {
				groupEndIdx = Math.max(groupEndIdx, roleIdx);
			}
			// With no marker at all, the rest of the path is the group id.
			if (groupEndIdx == -1) {
				groupEndIdx = path.length();
			}
			final String group = path.substring(CYDEVIA_GROUP_PATH.length(),
					groupEndIdx);
			context.setAttribute(CYDEVIA_GROUP_ID_KEY, group);
			path = path.substring(groupEndIdx);
		}
		// The role is read after the group is stripped, so "/group/g/role/r/x" yields group "g",
		// role "r" and the remainder "/x".
		if (path.startsWith(CYDEVIA_ROLE_PATH)) {
			int roleEnd = path.indexOf("/", CYDEVIA_ROLE_PATH.length());
			if (roleEnd == -1) {
				roleEnd = path.length();
			}
			final String role = path.substring(CYDEVIA_ROLE_PATH.length(), roleEnd);
			context.setAttribute(CYDEVIA_ROLE_ID_KEY, role);
			path = path.substring(roleEnd);
		}
		return path;
	}

	public CydeviaContext(String projectGroupPath, String projectId,
			String userId, String roleId) {
		this.projectGroupPath = projectGroupPath;
		this.projectId = projectId;
		this.userId = userId;
		this.roleId = roleId;
	}

	/**
	 * Builds a new context with no group; none of the receiver's own values are used.
	 */
	public CydeviaContext getProjectContext(String projectId, String userId,
			String roleId) {
		return new CydeviaContext(null, projectId, userId, roleId);
	}

	public String getProjectGroupId() {
		return projectGroupPath;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getUserId() {
		return userId;
	}

	public String getRoleId() {
		return roleId;
	}

}
