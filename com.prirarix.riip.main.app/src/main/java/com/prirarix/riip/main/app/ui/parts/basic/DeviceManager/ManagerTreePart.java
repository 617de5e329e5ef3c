/*
 * Shows a tree that mirrors a directory layout under the working directory. Projects sit at the
 * first level, roles under them, regions under roles, and empty files named by IPv4 addresses form
 * the device leaves. updateTreeData keeps those files in step with the device table from
 * DeviceService: files for addresses missing from the database are removed, and missing addresses
 * are created under default/admin/ALL. Context-menu handlers pass values to dialogs through keys
 * in the injected IEclipseContext, then call reloadTreeData, which re-syncs and resets the viewer
 * input on the UI thread. Drag and drop moves device files between directories through a text
 * payload. Inspection turns the selected devices into OnlineTasks and hands them to the
 * TaskDispatcher.
 */
package com.prirarix.riip.main.app.ui.parts.basic.DeviceManager;

import com.prirarix.rcp.common.databinding.validator.IPv4Validator;
import com.prirarix.riip.core.io.RiipDebugOutputStream;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.ui.parts.inspection.Messages;
import com.prirarix.riip.main.app.ui.windows.inspection.InspectionConfigDialog;
import com.prirarix.riip.main.app.ui.windows.plugin.PluginPickerDialog;
import com.prirarix.riip.main.app.utils.ResourceUtil;
import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.taskdispatcher.domain.OnlineTask;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerTreePart
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ManagerTreePart.class);
    @Inject
    private IEventBroker eventBroker;
    @Inject
    private Shell shell;
    private TreeViewer treeViewer;
    @Inject
    private EPartService partService;
    /**
     * Root of the mirrored tree, fixed from user.dir when the class loads and shared by the static
     * helpers. Node depth is found by comparing ancestor names with "deviceManager", the last
     * segment of this path, so the root directory must keep that name.
     */
    private static String BASE_PATH = System.getProperty("user.dir")+"/workspace/deviceManager";
    private Tree tree;
    @Inject
    private DeviceService deviceService;
    @Inject private CustomerService customerService;

    /**
     * Field injection happens after this constructor, so no injected service can be used here.
     */
    @Inject
    public ManagerTreePart()
    {

    }

    /**
     * Builds one tab that cannot be closed and holds the tree viewer, and fills the viewer with
     * the top-level project directories. The viewer allows multiple selection, which the menu,
     * drag and inspection logic rely on.
     */
    @PostConstruct
    public void createControls(Composite parent)
    {
        final CTabFolder folder = new CTabFolder(parent, SWT.BORDER);
        folder.setSimple(false);
        final CTabItem item = new CTabItem(folder, SWT.CLOSE);
        item.setText("设备管理");
        item.setShowClose(false);

        // Must run before setInput: mkdirs there also creates BASE_PATH, so listFiles on the root
        // returns an array rather than null.
        initVirtualData();

        treeViewer = new TreeViewer(folder, SWT.MULTI | SWT.H_SCROLL
                | SWT.V_SCROLL);
        treeViewer.setContentProvider(new ViewContentProvider());
        treeViewer.setLabelProvider(new DelegatingStyledCellLabelProvider(
                new ViewLabelProvider()));
        tree = treeViewer.getTree();
        tree.setBounds(0, 0, 269, 310);
        // The input is a File[]; ViewContentProvider.getElements casts it back, so any later
        // setInput must pass the same type.
        treeViewer.setInput((File[]) new File(BASE_PATH).listFiles());

        // Both directions use plain text: DragListener encodes the selection as a string and
        // DropListener parses that same format back.
        Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
        treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers,
                new DragListener());
        treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers,
                new DropListener());

        createPopupMenu(treeViewer.getTree());
        treeViewer.addDoubleClickListener(new TreeItemDoubleClickListener());

        folder.setSelection(item);
        item.setControl(tree);

    }

    /**
     * Every item is created enabled, with its action in one of the inner adapter classes. The
     * menuShown listener below decides which items stay enabled each time the menu opens.
     */
    private void createPopupMenu(final Tree tree1)
    {
        final Menu menu = new Menu(tree1);
        tree1.setMenu(menu);

        final MenuItem mntnRefresh = new MenuItem(menu, SWT.NONE);
        mntnRefresh.setText("刷新");
        mntnRefresh.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/arrow_refresh.png"));
        mntnRefresh.addSelectionListener(new MntnRefreshSelectionAdapter() {});

        final MenuItem mntnExpand = new MenuItem(menu, SWT.NONE);
        mntnExpand.setText("展开全部");
        mntnExpand.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/plugin.png"));
        mntnExpand.addSelectionListener(new MntnExpandSelectionAdapter() {});

        new MenuItem(menu, SWT.SEPARATOR);

        final MenuItem mntnAddProject = new MenuItem(menu, SWT.NONE);
        mntnAddProject.setText("新建项目");
        mntnAddProject.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
        mntnAddProject.addSelectionListener(new MntnAddProjectSelectionAdapter() {});

        final MenuItem mntnDeleteProject = new MenuItem(menu, SWT.NONE);
        mntnDeleteProject.setText("删除项目");
        mntnDeleteProject.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
        mntnDeleteProject.addSelectionListener(new MntnDeleteProjectSelectionAdapter() {});

        final MenuItem mntnAddUser = new MenuItem(menu, SWT.NONE);
        mntnAddUser.setText("新增角色");
        mntnAddUser.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
        mntnAddUser.addSelectionListener(new MntnAddUserSelectionAdapter() {});

        final MenuItem mntnDeleteUser = new MenuItem(menu, SWT.NONE);
        mntnDeleteUser.setText("删除角色");
        mntnDeleteUser.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
        mntnDeleteUser.addSelectionListener(new MntnDeleteUserSelectionAdapter() {});

        final MenuItem mntnAddRegion = new MenuItem(menu, SWT.NONE);
        mntnAddRegion.setText("添加区域");
        mntnAddRegion.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/add.png"));
        mntnAddRegion.addSelectionListener(new MntnAddRegionSelectionAdapter() {});

        final MenuItem mntnDeleteRegion = new MenuItem(menu, SWT.NONE);
        mntnDeleteRegion.setText("删除区域");
        mntnDeleteRegion.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/delete.png"));
        mntnDeleteRegion.addSelectionListener(new MntnDeleteRegionSelectionAdapter() {});

        new MenuItem(menu, SWT.SEPARATOR);

        final MenuItem mntnEditPlugin = new MenuItem(menu, SWT.NONE);
        mntnEditPlugin.setText("手动批量设置插件");
        mntnEditPlugin.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/cog_edit.png"));
        mntnEditPlugin.addSelectionListener(new MntnEditPluginSelectionAdapter() {});

        final MenuItem mntnAutoEditPlugin = new MenuItem(menu, SWT.NONE);
        mntnAutoEditPlugin.setText("匹配特殊插件");
        mntnAutoEditPlugin.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/cog_edit.png"));
        mntnAutoEditPlugin.addSelectionListener(new MntnAutoEditPluginSelectionAdapter() {});

        final MenuItem mntnInspection = new MenuItem(menu, SWT.NONE);
        mntnInspection.setText("巡检");
        mntnInspection.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/basket_put.png"));
        mntnInspection.addSelectionListener(new MntnInspectionSelectionAdapter());

        final MenuItem mntnMove = new MenuItem(menu, SWT.NONE);
        mntnMove.setText("移动");
        mntnMove.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/new1.png"));
        mntnMove.addSelectionListener(new MntnMoveSelectionAdapter() {});

        // Runs on every opening: it first re-enables all items, then disables items by the depth
        // of the first selected file. Each depth test also requires a single selection.
        menu.addMenuListener(new MenuAdapter()
        {
            public void menuShown(MenuEvent e)
            {
                for(MenuItem menuItem : menu.getItems())
                {
                    menuItem.setEnabled(true);
                }

                // Depth example: BASE_PATH/default has parent deviceManager (project),
                // BASE_PATH/default/admin has grandparent deviceManager (role), and
                // BASE_PATH/default/admin/ALL has great-grandparent deviceManager (region).
                IStructuredSelection thisSelection = (IStructuredSelection)treeViewer.getSelection();
                File selectedFile = (File) thisSelection.getFirstElement();
                // With nothing selected the method returns early, so every item stays enabled.
                if(selectedFile==null)
                {
                    return;
                }
                //选中项目
                if(selectedFile.getParentFile().getName().equals("deviceManager")&&thisSelection.size()==1)
                {
                    // Project level: only project, plugin, refresh and expand actions remain.
                    mntnMove.setEnabled(false);
                    mntnAddUser.setEnabled(false);
                    mntnDeleteUser.setEnabled(false);
                    mntnAddRegion.setEnabled(false);
                    mntnDeleteRegion.setEnabled(false);
                    // The default project, which initVirtualData creates, cannot be deleted
                    // because the sync code puts new device files under it.
                    if(selectedFile.getName().equals("default"))
                    {
                        mntnDeleteProject.setEnabled(false);
                    }
                }
                //选中角色
                else if(selectedFile.getParentFile().getParentFile().getName().equals("deviceManager")
                        &&thisSelection.size()==1)
                {
                    // Role level: user, region-add and plugin editing remain, but project actions,
                    // region delete, move and auto-matching are off.
                    mntnAddProject.setEnabled(false);
                    mntnDeleteProject.setEnabled(false);
                    mntnDeleteRegion.setEnabled(false);
                    mntnMove.setEnabled(false);
                    mntnAutoEditPlugin.setEnabled(false);
                    if(selectedFile.getName().equals("admin"))
                    {
                        // The admin role holds the ALL region where device files are created and
                        // returned, so it cannot be deleted.
                        mntnDeleteUser.setEnabled(false);
                    }
                }
                //选中区域
                else if(selectedFile.getParentFile().getParentFile().getParentFile().getName().equals("deviceManager")
                        &&thisSelection.size()==1)
                {
                    // Region level: refresh, expand, region add and delete, manual plugin setting
                    // and inspection remain.
                    mntnAutoEditPlugin.setEnabled(false);
                    mntnMove.setEnabled(false);
                    mntnAddUser.setEnabled(false);
                    mntnDeleteUser.setEnabled(false);
                    mntnAddProject.setEnabled(false);
                    mntnDeleteProject.setEnabled(false);
                    if(selectedFile.getName().equals("ALL"))
                    {
                        // ALL is the target of DeviceOperate("add") and deleteDir, so it cannot be
                        // removed.
                        mntnDeleteRegion.setEnabled(false);
                    }
                }
                //选中设备或者其他错误节点
                else if(!new IPv4Validator().validate(selectedFile.getName()).isOK())
                {
                    // Reached when the first selected name is not an IPv4 address and no
                    // single-selection depth test matched, for example several directories
                    // selected. All items are disabled here.
                    for(MenuItem menuItem : menu.getItems())
                    {
                        menuItem.setEnabled(false);
                    }
                    boolean isAllDevice = true;
                    try
                    {
                        for(File file : (File[])thisSelection.toArray())
                        {
                            if(!new IPv4Validator().validate(file.getName()).isOK())
                            {
                                isAllDevice = false;
                                break;
                            }
                        }
                    }catch (Exception e1) {
                        // Any exception while walking the selection leaves only Refresh enabled.
                        isAllDevice = false;
                        mntnRefresh.setEnabled(true);
                    }
                    if(isAllDevice)
                    {
                        // Move is re-enabled only when every selected name validates as IPv4.
                        mntnMove.setEnabled(true);
                    }
                    return;
                }
                else
                {
                    // Reached for device leaves, including multi-selections whose first element is
                    // a device. Refresh, expand, manual plugin setting, inspection and move stay
                    // enabled.
                    mntnAutoEditPlugin.setEnabled(false);
                    mntnAddProject.setEnabled(false);
                    mntnDeleteProject.setEnabled(false);
                    mntnAddRegion.setEnabled(false);
                    mntnDeleteRegion.setEnabled(false);
                    mntnAddUser.setEnabled(false);
                    mntnDeleteUser.setEnabled(false);
                }
            }
        });

    }

    /**
     * Applies one plugin id, chosen in PluginPickerDialog, to every device under the first
     * selected node.
     */
    class MntnEditPluginSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            PluginPickerDialog picker = new PluginPickerDialog(shell);
            // Only the CLIENT_ID return code is treated as confirmation; any other return leaves
            // the devices untouched.
            if(picker.open()==IDialogConstants.CLIENT_ID)
            {
                List<String> Treedevice = new ArrayList<>();
                IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
                File selectedFile = (File) thisSelection.getFirstElement();
                // For a device leaf this collects just that address; for a directory it collects
                // every file name below it.
                getFileToList(selectedFile.getPath(),Treedevice);
                try
                {
                    for(String ip:Treedevice)
                    {
                        deviceService.updateByColumnValue("URI", "@"+ip+":", "PLUGIN_ID", picker.getPluginId());
                    }
                }catch (Exception ex) {
                    LOGGER.error("", ex);
                }
                //更新其他界面并且更新sql数据库
                eventBroker.send("com/prirarix/riip/main/app/device/refresh", "无");
                MessageDialog.openInformation(shell, CommonMessages.Info, "设置成功!");
            }
        }
    }

    /**
     * Passes the project path and its device list to PluginFilterModelDialog through the context
     * and reads a result string back from MatchResult.
     */
    class MntnAutoEditPluginSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            File selectedFile = (File) thisSelection.getFirstElement();
            List<String> Treedevice = new ArrayList<>();
            getFileToList(selectedFile.getPath(),Treedevice);
            context.set("projectPath",selectedFile.getPath());
            context.set("deviceLists",Treedevice);
            // Cleared before opening so a value left by an earlier run is not read as this run's
            // result.
            context.set("MatchResult",null);
            PluginFilterModelDialog dialog = ContextInjectionFactory.make(PluginFilterModelDialog.class, context);
            if(dialog.open()==IDialogConstants.CLIENT_ID)
            {
                String result = (String)context.get("MatchResult");
                // An empty result means every device got a plugin; otherwise the text, which lists
                // the devices without a match, is shown after a line break.
                if(result.equals(""))
                {
                    MessageDialog.openInformation(shell, CommonMessages.Info, "设置成功!");
                }
                else
                {
                    MessageDialog.openInformation(shell, CommonMessages.Info, "以下设备未找到匹配插件\r\n"+result);
                }
                // reloadTreeData only queues work on the display thread, so the event below is
                // sent before the tree is rebuilt.
                reloadTreeData();
                eventBroker.send("com/prirarix/riip/main/app/device/refresh", "无");

            }
        }
    }

    /**
     * The dialog is created by dependency injection from the shared context and is expected to
     * create the project directory; the tree reloads only on CLIENT_ID.
     */
    class MntnAddProjectSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {

            DeviceProjectAddDialog dialog = ContextInjectionFactory.make(DeviceProjectAddDialog.class, context);
            if(dialog.open()==IDialogConstants.CLIENT_ID)
            {
                reloadTreeData();
            }
        }
    }
    /**
     * Removes the whole project directory with deleteDir. Its device files are moved back to
     * default/admin/ALL rather than deleted, so no device drops out of the tree.
     */
    class MntnDeleteProjectSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            File selectedFile = (File) thisSelection.getFirstElement();
            deleteDir(selectedFile);
            reloadTreeData();
        }
    }

    /**
     * The menu enables this item only for a role, so the parent is the project. Example: selecting
     * BASE_PATH/default/admin sets "project" to "default".
     */
    class MntnAddUserSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            File selectedFile = (File) thisSelection.getFirstElement();
            context.set("project",selectedFile.getParentFile().getName());

            DeviceRoleAddDialog dialog = ContextInjectionFactory.make(DeviceRoleAddDialog.class, context);
            if(dialog.open()==IDialogConstants.CLIENT_ID)
            {
                reloadTreeData();
            }
        }
    }
    class MntnDeleteUserSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            File selectedFile = (File) thisSelection.getFirstElement();
            deleteDir(selectedFile);
            reloadTreeData();
        }
    }

    /**
     * Enabled for roles and regions, and both resolve to the role directory.
     */
    class MntnAddRegionSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            File selectedFile = (File) thisSelection.getFirstElement();
            // A role's grandparent is deviceManager, so the role itself is used; for a region the
            // parent is the role.
            File roleFile = selectedFile.getParentFile().getParentFile().getName().equals("deviceManager") ? selectedFile : selectedFile.getParentFile();
            // Example: selecting region BASE_PATH/default/admin/ALL gives "default/admin".
            context.set("project_role",roleFile.getParentFile().getName()+"/"+roleFile.getName());

            DeviceRegionAddDialog dialog = ContextInjectionFactory.make(DeviceRegionAddDialog.class, context);
            if(dialog.open()==IDialogConstants.CLIENT_ID)
            {
                reloadTreeData();
            }
        }
    }
    /**
     * Same as project deletion: devices in the region move to default/admin/ALL and the directory
     * is removed.
     */
    class MntnDeleteRegionSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            File selectedFile = (File) thisSelection.getFirstElement();
            deleteDir(selectedFile);
            reloadTreeData();
        }
    }
    
    /**
     * Runs the database sync before rebuilding the viewer, not just a visual refresh.
     */
    class MntnRefreshSelectionAdapter extends SelectionAdapter
    {
                public void widgetSelected(SelectionEvent e)
                {
                   reloadTreeData();
                }
    }
    class MntnExpandSelectionAdapter extends SelectionAdapter
    {
                public void widgetSelected(SelectionEvent e)
                {
                    treeViewer.expandAll();
                }
    }

    /**
     * Hands the selected files and the parent of the first one to DeviceProjectIndexDialog, which
     * chooses the destination.
     */
    class MntnMoveSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            Object[] selectedFile = thisSelection.toArray();
            List<File> fileList = new ArrayList<>();
            for(Object obj : selectedFile)
            {
                fileList.add((File)obj);
            }
            context.set("Files",fileList);
            context.set("parentPath",((File) thisSelection.getFirstElement()).getParent());

            DeviceProjectIndexDialog dialog = ContextInjectionFactory.make(DeviceProjectIndexDialog.class, context);
            if(dialog.open()==IDialogConstants.CLIENT_ID)
            {
                reloadTreeData();
            }

        }
    }

    /**
     * Builds an inspection task package from the selected devices and queues it in the
     * TaskDispatcher, then brings the task part forward.
     */
    class MntnInspectionSelectionAdapter extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            List<String> Treedevice = new ArrayList<>();
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            File selectedFile = (File) thisSelection.getFirstElement();
            // If the first item is a device, only the selected items with IPv4 names are
            // inspected; otherwise every device under the first selected directory is inspected.
            if(new IPv4Validator().validate(selectedFile.getName()).isOK())
            {
                Iterator<IStructuredSelection> it=thisSelection.iterator();
                while(it.hasNext()){
                    File file=(File) it.next();
                    if(new IPv4Validator().validate(file.getName()).isOK())
                    {
                        Treedevice.add(file.getName());
                    }
                }
            }
            else
            {
                getFileToList(selectedFile.getPath(),Treedevice);
            }

            //选择弹窗
            List<DeviceVo> devices = new ArrayList<DeviceVo>();
            
            InspectionConfigDialog dialog = (InspectionConfigDialog)ContextInjectionFactory.make(InspectionConfigDialog.class, context);
            // Cancelling, or a dialog that left no runThreads value, ends the handler before any
            // task state is created.
            if(dialog.open()!=IDialogConstants.CLIENT_ID || context.get("runThreads")==null)
            {
                return;
            }

            // taskName and runThreads are read from the same context the InspectionConfigDialog
            // was built from, so the dialog must store them there.
            TaskPackage taskPackage = new TaskPackage(TaskPackageType.DEVICE, IdGenerator.getId1(),
                    (String) context.get("taskName"));
            // runThreads is stored as a string and parsed to a double for the dispatcher
            // configuration, before any task is added.
            TaskDispatcher.getInstance().startByConfig(Double.parseDouble((String) context.get("runThreads")));

            // Fetched once for all tasks; a null user is only logged per device, and tasks are
            // still created without user fields.
            User user = userService.getDefaultUser();


            for(String ip :Treedevice)
            {
                DeviceVo deviceVo;
                try
                {
                    // An address with no device record, or a lookup that throws, is logged and
                    // left out of the package without appearing in errorList.
                    deviceVo = deviceService.selectByColumnValue("URI", "@"+ip+":");
                    devices.add(deviceVo);                    
                }
                catch (Exception e1) {
                    LOGGER.error("", e1);
                }
            }
            
            
            List<String> errorList = new ArrayList<String>();
            // Task ids count only tasks actually added. Example: with three devices where the
            // second has a bad URI, the ids are "1" and "2".
            int index=1;
            for(DeviceVo deviceVo : devices) {
                OnlineTask task;
                
                URI uri;
                try {
                    uri = new URI(deviceVo.getUri());
                    TaskOptions options = new TaskOptions();
                    
                    options.setDeviceId(deviceVo.getId());
                    options.setDeviceIp(deviceVo.getIp());
                    options.setDeviceName(deviceVo.getName());
                    options.setDeviceModel(deviceVo.getModel());
                    options.setDeviceType(deviceVo.getType().getText());
                    options.setDeviceRegion(deviceVo.getRegion());
                    options.setDeviceSerialNumber(deviceVo.getSerialNumber());
                    options.setDeviceSoftwareVersion(deviceVo.getSoftwareVersion());
                    options.setDeviceHardwareVersion(deviceVo.getHardwareVersion());

                    options.setCustomerId(deviceVo.getCustomerId());
                    options.setCustomerName(deviceVo.getCustomerName());
                    
                    if (user == null) {
                        LOGGER.error(Messages.DevicePart_125);
                    } else {
                        options.setUserId(user.getId());
                        options.setUserName(user.getName());
                    }

                    task = new OnlineTask(Integer.toString(index),deviceVo.getPluginId(), options, uri);
                    task.setDebugOutput(new RiipDebugOutputStream());
                    taskPackage.addTask(task);
                    
                    index++;
                    
                } catch (Exception e1) {
                    // Any exception while building one task, such as a URI that does not parse or
                    // a missing device type, records the device name and IP and moves on to the
                    // next device.
                    errorList.add(Messages.DevicePart_126+ deviceVo.getName() + " ip:" + deviceVo.getIp());
                }
            }
            
            //提示错误信息
            if (errorList.size() > 0) {
                // Errors are joined one per line and cut to 200 characters with an ellipsis, so
                // the dialog stays small for large selections.
                String errorStr = String.join("\n", errorList);
                final String abbr = StringUtils.abbreviate(errorStr, 200);
                MessageDialog.openError(shell, CommonMessages.Error, Messages.DevicePart_0 + abbr);
            }
            
            // Only a non-empty package is queued. The task part is reused when it already exists
            // and created otherwise, then activated.
            if(taskPackage.getTaskItems().size()>0) {
                TaskDispatcher.getInstance().addTaskPackage(taskPackage);

                MPart part = partService.findPart("crrma.inspection.partdescriptor.TaskPart");
                if (part == null) {
                    part = partService.createPart("crrma.inspection.partdescriptor.TaskPart");
                }
                partService.showPart(part, EPartService.PartState.ACTIVATE);
                    
            }
            
        }
    }
    
    /**
     * Shared with every dialog created through ContextInjectionFactory, so keys set by one handler
     * stay visible to later dialogs.
     */
    @Inject private UserService userService;
    @Inject private IEclipseContext context;
    
    
    /**
     * Reads the file system on demand: each expansion lists the directory again, and
     * File.listFiles gives no ordering.
     */
    class ViewContentProvider implements ITreeContentProvider
    {
        public void inputChanged(Viewer v, Object oldInput, Object newInput)
        {

        }

        public void dispose()
        {

        }

        /**
         * The root input is already the array of project directories.
         */
        public Object[] getElements(Object inputElement)
        {
            return (File[]) inputElement;

        }

        public Object[] getChildren(Object parentElement)
        {
            File file = (File) parentElement;
            return file.listFiles();
        }

        public Object getParent(Object element)
        {
            File file = (File) element;
            return file.getParentFile();
        }

        /**
         * Every directory reports children, even an empty region, so it always shows an expand
         * arrow; regular files are leaves.
         */
        public boolean hasChildren(Object element)
        {
            File file = (File) element;
            if (file.isDirectory())
            {
                return true;
            }
            else
            {
                return false;
            }
        }

    }

    /**
     * Texts come from file names. Images tell roles, other directories and IPv4-named device files
     * apart.
     */
    class ViewLabelProvider extends LabelProvider implements
            DelegatingStyledCellLabelProvider.IStyledLabelProvider
    {

        public StyledString getStyledText(Object element)
        {
            if (element instanceof File)
            {
                File file = (File) element;
                StyledString styledString = new StyledString(
                        getFileName(file));
                // Names ending in "rules" get a counter showing how many entries the directory
                // holds; list() returns null for a plain file, so no counter appears then.
                if (file.getName().endsWith("rules"))
                {
                    String[] files = file.list();
                    if (files != null)
                    {
                        styledString.append(" (" + files.length + ")",
                                StyledString.COUNTER_STYLER);
                    }
                }
                return styledString;
            }

            return null;
        }

        /**
         * Directory example: BASE_PATH/default/admin has grandparent deviceManager and gets the
         * user icon; projects and regions get the folder icon.
         */
        public Image getImage(Object element)
        {
            if (element instanceof File)
            {
                
                if (((File)element).isDirectory())
                {
                    if (
                            ((File)element).getParentFile().getParentFile().getName() //角色
                            .equals("deviceManager"))
                    {
                        return ResourceUtil.getImage(
                                "platform:/plugin/com.prirarix.riip.main.app/icons/user.png");
                    }
                    return ResourceUtil.getImage(
                            "platform:/plugin/com.prirarix.riip.main.app/icons/folder.png");
                }
                // Plain files with IPv4 names get the monitor icon; any other element falls back
                // to LabelProvider's default image.
                File file = (File) element;
                if(new IPv4Validator().validate(file.getName()).isOK())
                {
                    return ResourceUtil.getImage(
                            "platform:/plugin/com.prirarix.riip.main.app/icons/monitor.png");
                }
            }
            return super.getImage(element);
        }

        /**
         * A File with an empty name, such as a root path, is shown by its full path instead.
         */
        private String getFileName(File file)
        {
            String name = file.getName();
            return name.isEmpty() ? file.getPath() : name;
        }

    }

    /**
     * Queues the work with asyncExec, so it can be called from any thread and returns before the
     * tree changes. setInput replaces the whole input, which drops the current expansion state.
     */
    public void reloadTreeData()
    {
        Display.getDefault().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                updateTreeData();
                // Re-reading the root after the sync makes added and removed device files visible.
                treeViewer.setInput(
                        (File[]) new File(BASE_PATH).listFiles());
            }
        });
       
    }
    public void reloadTreeDataExpand()
    {
        Display.getDefault().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                updateTreeData();
                treeViewer.setInput(
                        (File[]) new File(BASE_PATH).listFiles());
                // The same as reloadTreeData but expands every node afterwards; drop handling uses
                // it so moved devices stay visible.
                treeViewer.expandAll();
            }
        });
    }

    /**
     * 读取数据库，删除设备管理树中无效的设备结点并补充缺失的设备结点
     */
    public void updateTreeData()
    {
        // Example: database IPs [a, b] and tree files [b, c] give common [b]; c is deleted
        // wherever it appears and a is created under default/admin/ALL. An exception, for example
        // from selectAll, is logged and stops the sync at that point.
        List<DeviceVo> deviceList;
        try
        {
            deviceList = deviceService.selectAll();

            List<String> SQLdevice = new ArrayList<>();
            List<String> Treedevice = new ArrayList<>();
            for (DeviceVo deviceVo : deviceList)
            {
                SQLdevice.add(deviceVo.getIp());
            }
            // Collects the name of every regular file under the root, not only IPv4-named ones, so
            // any other file name absent from the database is also deleted.
            getFileToList(BASE_PATH, Treedevice);
            
            //SQL与树结点的交集
            Collection<String> common = new ArrayList<String>(SQLdevice);
            common.retainAll(Treedevice);
            //删除多余文件
            Treedevice.removeAll(common);
            // removeAll drops every occurrence, so an address present in the database stays even
            // when its file exists in several regions.
            for(String deviceName : Treedevice)
            {
                DeviceOperate(deviceName,"delete");
            }
            //增加缺失结点
            SQLdevice.removeAll(common);
            // Only addresses missing from every directory are created, always in the default
            // project's ALL region.
            for(String deviceName : SQLdevice)
            {
                DeviceOperate(deviceName,"add");
            }
        }
        catch (Exception e)
        {
            LOGGER.error("", e);
        }
    }

    /**
     * Static and free of instance state. It appends file names depth first in listFiles order.
     */
    public static void getFileToList(String path, List<String> Treedevice)
    {
        File file = new File(path);
        // A path whose own name is an IPv4 address is a device leaf, so only that name is added
        // and no listing is attempted.
        if(new IPv4Validator().validate(file.getName()).isOK())
        {
            Treedevice.add(file.getName());
            return ;
            
        }
        File[] array = file.listFiles();

        for (int i = 0; i < array.length; i++)
        {
            // Any regular file is counted, whatever its name; directories are descended into.
            if (array[i].isFile())
            {
                Treedevice.add(array[i].getName());
            }
            else if (array[i].isDirectory())
            {
                getFileToList(array[i].getPath(), Treedevice);
            }
        }
    }

    /**
     * Creates the default/admin/ALL structure on first use, together with any missing parent
     * directory including BASE_PATH.
     */
    public void initVirtualData()
    {
        if (!new File(BASE_PATH + "/default").exists())
        {
            new File(BASE_PATH + "/default/admin/ALL").mkdirs();
        }
        // Seeds device files only while default is the sole top-level entry, so user projects are
        // never filled here.
        if (new File(BASE_PATH).listFiles().length == 1&&
            new File(BASE_PATH).listFiles()[0].getName().equals("default"))
        {
            try
            {
                List<DeviceVo> deviceList = deviceService.selectAll();
                for (DeviceVo deviceVo : deviceList)
                {
                    File deviceFile = new File(
                            BASE_PATH + "/default/admin/ALL/" + deviceVo.getIp());
                    // createNewFile returns false without changes when the file already exists, so
                    // running this again does not alter existing leaves.
                    deviceFile.createNewFile();
                }
            }
            catch (Exception e)
            {
                LOGGER.error("没有设置时的初始化数据失败", e);
            }
        }
    }
    
    @Inject
    @Optional
    public void onDeviceDataRefresh(@UIEventTopic("com/prirarix/riip/main/app/deviceManager/refresh") String data)
    {
        reloadTreeData();
    }

    /**
     * Deletes depth first, so a directory is removed only after all its entries. A child that
     * cannot be removed returns false at once, leaving the remaining entries in place.
     */
    public static boolean deleteDir(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }
        if (new IPv4Validator().validate(dir.getName()).isOK())
        {
            move(dir.getParentFile().getPath(),BASE_PATH+"/default/admin/ALL",dir.getName());
            return true;
        }
        return dir.delete();
    }

    /**
     * Encodes the drag as the List.toString of the selected IPv4 names, a semicolon, and the
     * parent path of the first selected item.
     */
    class DragListener extends DragSourceAdapter
    {
        public void dragSetData(DragSourceEvent event)
        {

            List<String> Treedevice = new ArrayList<>();
            IStructuredSelection thisSelection = (IStructuredSelection) treeViewer.getSelection();
            Iterator<IStructuredSelection> it=thisSelection.iterator();
            while(it.hasNext()){
                File selectedFile=(File) it.next();
                if(new IPv4Validator().validate(selectedFile.getName()).isOK())
                {
                    Treedevice.add(selectedFile.getName());
                }
            }
            
            
            new HashMap<String, List<String>>();
            event.data = Treedevice.toString()+";"+((File) thisSelection.getFirstElement()).getParent();
        }
    }

    /**
     * Parses the DragListener string and moves each named device from the source directory to the
     * drop target.
     */
    class DropListener extends DropTargetAdapter
    {
        public void drop(DropTargetEvent event)
        {
            // A drop outside any tree item has no target directory and is ignored.
            TreeItem item = (TreeItem) event.item;
            if(item == null)
            {
                return;
            }

            String[] ss = event.data.toString().split(";")[0].substring(1, event.data.toString().split(";")[0].length() - 1).split(",");
            for (String device : ss)
            {
                // item.getData() is the File shown in the row, and its toString is the target
                // path; spaces left by the split are stripped from each name.
                move(event.data.toString().split(";")[1],item.getData().toString(),device.trim().replace(" ", ""));
            }
            //由于移动结束之后要刷新显示效果
            reloadTreeDataExpand();
        }
    }

    /**
     * "add" creates an empty device file in default/admin/ALL, "delete" removes every file with
     * that name anywhere under BASE_PATH, and any other value does nothing. Exceptions are logged,
     * not thrown.
     */
    public static void DeviceOperate(String deviceName,String operate)
    {
        try
        {
            if(operate.equals("add"))
            {
                File deviceFile = new File(BASE_PATH + "/default/admin/ALL/"+deviceName);
                deviceFile.createNewFile();
            }
            else if(operate.equals("delete"))
            {
                // Removes the device from every project, role and region at once, since the same
                // address may appear in several places.
                deleteFile(deviceName, ManagerTreePart.BASE_PATH);
            }
        }
        catch (Exception exp)
        {
            LOGGER.error("虚拟文件物理删除，或者增加异常",exp);
        }
    }
    
    /**
     * Recursive; only regular files whose name equals deviceName exactly are removed, and
     * directories are never deleted.
     */
    public static void deleteFile(String deviceName,String path)
    {
        File file = new File(path);
        File[] array = file.listFiles();
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].isFile() && array[i].getName().equals(deviceName) )
            {
                array[i].delete();
            }
            else if (array[i].isDirectory())
            {
                deleteFile(deviceName,array[i].getPath());
            }
        }
    }
    
    /**
     * Moves by File.renameTo from initPath/fileName to targetPath/fileName. The target directory
     * must already exist, and the rename fails if a file with that name is already there.
     */
    public static void move(String initPath,String targetPath,String fileName) 
    { 
        File file = new File(initPath+"/"+fileName); 
        file.renameTo(new File(targetPath+ "/" + fileName)); 
    }
    class TreeItemDoubleClickListener implements IDoubleClickListener
    {
        public void doubleClick(DoubleClickEvent event)
        {
        }
    }
    

    /**
     * Matches plugins to each role directory of a project by id substring and assigns the plugin
     * to every device under that role.
     */
    public  String searchPlugin(final List<Plugin> plugins , File selectedFile)
    {
        StringBuffer sb = new StringBuffer("");
        String projectName = selectedFile.getName();
        File[] array = selectedFile.listFiles();
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].isDirectory())
            {
                String roleName = array[i].getName();
                boolean isSearch = false;
                List<String> Treedevice = new ArrayList<>();
                getFileToList(array[i].getPath(), Treedevice);
                for(Plugin plug : plugins)
                {
                    // A plugin matches when its id contains both the project and role names;
                    // example: project "default" and role "admin" match an id such as
                    // "p-default-admin". When several plugins match, the later one in the list
                    // wins.
                    if(plug.getId().contains(projectName)&&plug.getId().contains(roleName))
                    {
                        isSearch = true;
                        try
                        {
                            for(String ip:Treedevice)
                            {
                                deviceService.updateByColumnValue("URI", "@"+ip+":", "PLUGIN_ID", plug.getId());
                            }
                        }
                        catch (Exception exp)
                        {
                            LOGGER.error("", exp);
                        }
                    }
                }
                // Addresses of roles with no matching plugin are appended one per line. The result
                // is empty only when every role matched, which is the case the MatchResult check
                // in MntnAutoEditPluginSelectionAdapter reports as success.
                if(isSearch==false)
                {
                    for(String ip:Treedevice)
                    {
                        sb.append(ip+"\r\n");
                    }
                }
            }
        }
        return sb.toString();
    }

}
