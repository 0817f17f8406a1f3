/*
 * Plain stand-in for the Eclipse workbench of STM32CubeIDE, and the program's start.
 *
 * It boots the Eclipse platform for real (Equinox through Apache Felix Atomos, every jar and folder
 * of the class path a bundle), opens or creates a workspace project located in the given file's
 * folder and named after its base name, runs the org.eclipse.ui.startup classes of plugin.xml and
 * opens a window with: a list of the project and its .elf/.map files standing in for the Project
 * Explorer (its selection goes to the view as post-selections); the view named in plugin.xml with
 * its toolbar; a menu with the view menu's radio items; Edit > Copy; Project > Build, and the plug-in's
 * parts that other IDE screens open: Project > Memory Setup... and Project > Build Properties...
 *
 * Usage: java -cp <class path> host.Workbench <firmware .elf or .map>
 */
package host;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.felix.atomos.Atomos;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class Workbench {

	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.buildanalyzer.ui"; //$NON-NLS-1$
	public static final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer"; //$NON-NLS-1$
	private static final String RADIO_PARAMETER = "org.eclipse.ui.commands.radioStateParameter"; //$NON-NLS-1$
	// the plug-in's parts: the host is built before the plug-in, and all classes come from one class loader
	private static final String MEMORY_SETUP_DIALOG = "zendelio.memsetup.MemSetupDialog"; //$NON-NLS-1$
	private static final String PROPERTIES_COMPOSITE = "zendelio.properties.PropertiesComposite"; //$NON-NLS-1$
	private static final String DEVICE_SELECTION_COMPOSITE = "landavio.devices.DeviceSelectionComposite"; //$NON-NLS-1$

	private static Framework framework;

	private final Shell shell;
	private final IProject project;
	private final org.eclipse.swt.widgets.List explorer;
	private final List<IResource> explorerItems = new ArrayList<>();
	private final Map<String, List<ISelectionListener>> postSelectionListeners = new HashMap<>();
	private final Map<String, IAction> globalActions = new HashMap<>();
	private final ToolBarManager toolBar;
	private final ViewPart view;
	private ISelection selection = TreeSelection.EMPTY;

	/**
	 * Boots the platform once: Equinox through Atomos with the given workspace folder, then starts
	 * declarative services and every other bundle that resolves. The plug-in's Require-Bundle and
	 * Import-Package name IDE bundles that exist here only as class-path stand-ins: they are dropped.
	 */
	public static synchronized void boot(File workspace) throws BundleException {
		if (framework != null) {
			return;
		}
		Map<String, String> config = new HashMap<>();
		config.put("osgi.instance.area", workspace.toURI().toString()); //$NON-NLS-1$
		config.put(Constants.FRAMEWORK_STORAGE, new File(workspace, ".metadata/.osgi").getPath()); //$NON-NLS-1$
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Atomos.ATOMOS_CONTENT_START, "false"); //$NON-NLS-1$
		Atomos atomos = Atomos.newAtomos(config, (location, headers) -> {
			String name = headers.get(Constants.BUNDLE_SYMBOLICNAME);
			Map<String, String> changed = new HashMap<>(headers);
			if (location.contains("/eclipse-cdt-core-")) { //$NON-NLS-1$
				// the served CDT core jar is no bundle: its plugin.xml declares org.eclipse.cdt.core's extension points
				changed.put(Constants.BUNDLE_MANIFESTVERSION, "2"); //$NON-NLS-1$
				changed.put(Constants.BUNDLE_SYMBOLICNAME, "org.eclipse.cdt.core;singleton:=true"); //$NON-NLS-1$
				changed.put(Constants.BUNDLE_ACTIVATOR, "org.eclipse.cdt.core.CCorePlugin"); //$NON-NLS-1$
				return Optional.of(changed);
			}
			if (name == null || !name.startsWith(PLUGIN_ID)) {
				return Optional.empty();
			}
			changed.remove(Constants.REQUIRE_BUNDLE);
			changed.remove(Constants.IMPORT_PACKAGE);
			return Optional.of(changed);
		});
		framework = atomos.newFramework(config);
		framework.start();
		List<Bundle> bundles = new ArrayList<>(List.of(framework.getBundleContext().getBundles()));
		List<String> first = List.of("org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.core.runtime", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"org.eclipse.equinox.registry", "org.eclipse.equinox.preferences"); //$NON-NLS-1$ //$NON-NLS-2$
		bundles.sort((a, b) -> Integer.compare(Math.floorMod(first.indexOf(a.getSymbolicName()), 99),
				Math.floorMod(first.indexOf(b.getSymbolicName()), 99)));
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				try {
					bundle.start();
				} catch (BundleException e) {
					if (e.getCause() != null) e.getCause().printStackTrace();
				}
			}
		}
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = ws.getDescription();
		description.setAutoBuilding(false);
		try {
			ws.setDescription(description);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens (or creates) the workspace project located in the file's folder, named after its base name.
	 */
	public static IProject openProject(File file) throws CoreException {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		String name = file.getName().replaceFirst("\\.[^.]*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Path location = new Path(file.getAbsoluteFile().getParent());
		IProject project = ws.getRoot().getProject(name);
		if (project.exists() && !location.equals(project.getLocation())) {
			project.delete(false, true, null);
		}
		if (!project.exists()) {
			IProjectDescription description = ws.newProjectDescription(name);
			description.setLocation(location);
			project.create(description, null);
		}
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	/** Runs the org.eclipse.ui.startup classes. */
	public static void startup() throws CoreException {
		for (IConfigurationElement element : extensions("org.eclipse.ui.startup")) { //$NON-NLS-1$
			((IStartup) element.createExecutableExtension("class")).earlyStartup(); //$NON-NLS-1$
		}
	}

	private static IConfigurationElement[] extensions(String point) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(point);
	}

	@SuppressWarnings("unchecked")
	private static <T> T stand(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(Workbench.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "equals": //$NON-NLS-1$
						return proxy == args[0];
					case "hashCode": //$NON-NLS-1$
						return System.identityHashCode(proxy);
					case "toString": //$NON-NLS-1$
						return type.getSimpleName();
					default:
						return handler.invoke(proxy, method, args);
					}
				});
	}

	/** Opens the window on the project, with the view of plugin.xml. */
	public Workbench(Display display, IProject project) throws CoreException {
		this.project = project;
		shell = new Shell(display);
		shell.setText("Build Analyzer - " + project.getName()); //$NON-NLS-1$
		shell.setLayout(new GridLayout(2, false));

		explorer = new org.eclipse.swt.widgets.List(shell, SWT.BORDER | SWT.SINGLE);
		explorer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		explorer.addListener(SWT.Selection, e -> {
			int index = explorer.getSelectionIndex();
			if (index >= 0) {
				select(explorerItems.get(index));
			}
		});
		Composite viewArea = new Composite(shell, SWT.NONE);
		viewArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewArea.setLayout(new GridLayout(1, false));
		toolBar = new ToolBarManager(SWT.FLAT);
		toolBar.createControl(viewArea);

		IWorkbenchWindow window = stand(IWorkbenchWindow.class, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getShell": //$NON-NLS-1$
				return shell;
			case "getSelectionService": //$NON-NLS-1$
				return stand(ISelectionService.class, (p, m, a) -> {
					if (m.getName().equals("getSelection")) { //$NON-NLS-1$
						return selection;
					}
					if (a != null && a.length == 2) {
						List<ISelectionListener> listeners = postSelectionListeners.computeIfAbsent((String) a[0],
								k -> new ArrayList<>());
						if (m.getName().equals("addPostSelectionListener")) { //$NON-NLS-1$
							listeners.add((ISelectionListener) a[1]);
						} else if (m.getName().equals("removePostSelectionListener")) { //$NON-NLS-1$
							listeners.remove(a[1]);
						}
					}
					return null;
				});
			default:
				return null;
			}
		});
		IActionBars actionBars = stand(IActionBars.class, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getToolBarManager": //$NON-NLS-1$
				return toolBar;
			case "getMenuManager": //$NON-NLS-1$
				return new MenuManager();
			case "setGlobalActionHandler": //$NON-NLS-1$
				globalActions.put((String) args[0], (IAction) args[1]);
				return null;
			case "getGlobalActionHandler": //$NON-NLS-1$
				return globalActions.get(args[0]);
			case "updateActionBars": //$NON-NLS-1$
				toolBar.update(true);
				return null;
			default:
				return null;
			}
		});

		IConfigurationElement viewElement = extensions("org.eclipse.ui.views")[0]; //$NON-NLS-1$
		String viewId = viewElement.getAttribute("id"); //$NON-NLS-1$
		IViewSite site = stand(IViewSite.class, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getShell": //$NON-NLS-1$
				return shell;
			case "getWorkbenchWindow": //$NON-NLS-1$
				return window;
			case "getActionBars": //$NON-NLS-1$
				return actionBars;
			case "getId": //$NON-NLS-1$
				return viewId;
			case "getPluginId": //$NON-NLS-1$
				return PLUGIN_ID;
			case "getRegisteredName": //$NON-NLS-1$
				return viewElement.getAttribute("name"); //$NON-NLS-1$
			default:
				return null;
			}
		});
		view = (ViewPart) viewElement.createExecutableExtension("class"); //$NON-NLS-1$
		view.init(site);
		Composite partArea = new Composite(viewArea, SWT.NONE);
		partArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		partArea.setLayout(new GridLayout(1, false));
		view.createPartControl(partArea);
		shell.addListener(SWT.Dispose, e -> view.dispose());
		toolBar.update(true);

		createMenus(viewId, viewElement.getAttribute("name")); //$NON-NLS-1$
		refreshExplorer();
		shell.setSize(1100, 600);
		shell.open();
	}

	private void createMenus(String viewId, String viewName) {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		Menu viewMenu = menu(bar, viewName);
		Map<String, IConfigurationElement> handlers = new HashMap<>();
		for (IConfigurationElement handler : extensions("org.eclipse.ui.handlers")) { //$NON-NLS-1$
			handlers.put(handler.getAttribute("commandId"), handler); //$NON-NLS-1$
		}
		for (IConfigurationElement contribution : extensions("org.eclipse.ui.menus")) { //$NON-NLS-1$
			if (!("menu:" + viewId).equals(contribution.getAttribute("locationURI"))) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			for (IConfigurationElement command : contribution.getChildren("command")) { //$NON-NLS-1$
				MenuItem item = new MenuItem(viewMenu, SWT.RADIO);
				item.setText(command.getAttribute("label")); //$NON-NLS-1$
				Map<String, String> parameters = new HashMap<>();
				for (IConfigurationElement parameter : command.getChildren("parameter")) { //$NON-NLS-1$
					parameters.put(parameter.getAttribute("name"), parameter.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				item.setSelection("human".equals(parameters.get(RADIO_PARAMETER))); //$NON-NLS-1$
				String commandId = command.getAttribute("commandId"); //$NON-NLS-1$
				item.addListener(SWT.Selection, e -> {
					if (item.getSelection() && handlers.containsKey(commandId)) {
						try {
							IHandler handler = (IHandler) handlers.get(commandId).createExecutableExtension("class"); //$NON-NLS-1$
							handler.execute(new ExecutionEvent(null, parameters, e, null));
						} catch (CoreException | ExecutionException ex) {
							throw new IllegalStateException(ex);
						}
					}
				});
			}
		}
		MenuItem copy = new MenuItem(menu(bar, "&Edit"), SWT.PUSH); //$NON-NLS-1$
		copy.setText("&Copy\tCtrl+C"); //$NON-NLS-1$
		copy.setAccelerator(SWT.MOD1 + 'C');
		copy.addListener(SWT.Selection, e -> copy());
		Menu projectMenu = menu(bar, "&Project"); //$NON-NLS-1$
		MenuItem build = new MenuItem(projectMenu, SWT.PUSH);
		build.setText("&Build"); //$NON-NLS-1$
		build.addListener(SWT.Selection, e -> build());
		MenuItem memorySetup = new MenuItem(projectMenu, SWT.PUSH);
		memorySetup.setText("&Memory Setup..."); //$NON-NLS-1$
		memorySetup.addListener(SWT.Selection, e -> memorySetup());
		MenuItem buildProperties = new MenuItem(projectMenu, SWT.PUSH);
		buildProperties.setText("Build &Properties..."); //$NON-NLS-1$
		buildProperties.addListener(SWT.Selection, e -> buildProperties());
	}

	private static Menu menu(Menu bar, String text) {
		MenuItem header = new MenuItem(bar, SWT.CASCADE);
		header.setText(text);
		Menu menu = new Menu(header);
		header.setMenu(menu);
		return menu;
	}

	/** Lists the project and its .elf and .map files. */
	private void refreshExplorer() {
		int selected = explorer.getSelectionIndex();
		explorer.removeAll();
		explorerItems.clear();
		explorerItems.add(project);
		try {
			for (IResource member : project.members()) {
				String ext = member.getFileExtension();
				if ("elf".equalsIgnoreCase(ext) || "map".equalsIgnoreCase(ext)) { //$NON-NLS-1$ //$NON-NLS-2$
					explorerItems.add(member);
				}
			}
		} catch (CoreException e) {
			// closed project: the project alone
		}
		for (IResource item : explorerItems) {
			explorer.add(item.getFullPath().toString());
		}
		explorer.select(selected);
	}

	/** Selects the resource in the explorer: a Project Explorer post-selection. */
	public void select(IResource resource) {
		explorer.setSelection(explorerItems.indexOf(resource));
		selection = new TreeSelection(new TreePath(new Object[] { resource }));
		for (ISelectionListener listener : new ArrayList<>(
				postSelectionListeners.getOrDefault(PROJECT_EXPLORER_ID, List.of()))) {
			listener.selectionChanged(null, selection);
		}
	}

	/** Edit > Copy: the view's global Copy handler. */
	public void copy() {
		IAction action = globalActions.get(ActionFactory.COPY.getId());
		if (action != null) {
			action.run();
		}
	}

	/** Project > Build: refreshes the project, then builds the workspace (PRE_BUILD, POST_BUILD). */
	public void build() {
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			project.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
		refreshExplorer();
	}

	/** Project > Memory Setup...: the plug-in's dialog for the project's active build configuration. */
	public void memorySetup() {
		String buildId = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getBaseId();
		try {
			Object dialog = Class.forName(MEMORY_SETUP_DIALOG).getConstructor(Shell.class).newInstance(shell);
			dialog.getClass().getMethod("open", IProject.class, String.class).invoke(dialog, project, buildId); //$NON-NLS-1$
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Project > Build Properties...: a window with the plug-in's build properties table and device
	 * field, given the view's build data (null when the view shows nothing).
	 */
	public void buildProperties() {
		Shell window = new Shell(shell, SWT.SHELL_TRIM);
		window.setText("Build Properties"); //$NON-NLS-1$
		window.setLayout(new GridLayout(1, false));
		try {
			Method getBuildData = view.getClass().getMethod("getBuildData"); //$NON-NLS-1$
			Object buildData = getBuildData.invoke(view);
			for (String name : List.of(PROPERTIES_COMPOSITE, DEVICE_SELECTION_COMPOSITE)) {
				Composite part = (Composite) Class.forName(name).getConstructor(Composite.class, int.class)
						.newInstance(window, SWT.NONE);
				part.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, name.equals(PROPERTIES_COMPOSITE)));
				part.getClass().getMethod("setInput", getBuildData.getReturnType()).invoke(part, buildData); //$NON-NLS-1$
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		window.setSize(520, 320);
		window.open();
	}

	public Shell getShell() {
		return shell;
	}

	public ViewPart getView() {
		return view;
	}

	public ToolBarManager getToolBar() {
		return toolBar;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: host.Workbench <firmware .elf or .map>"); //$NON-NLS-1$
			System.exit(2);
		}
		File file = new File(args[0]).getAbsoluteFile();
		Display display = new Display();
		boot(Files.createTempDirectory("buildanalyzer-workspace").toFile()); //$NON-NLS-1$
		IProject project = openProject(file);
		startup();
		Workbench workbench = new Workbench(display, project);
		workbench.select(project.getFile(file.getName()));
		while (!workbench.getShell().isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		framework.stop();
		display.dispose();
	}
}
