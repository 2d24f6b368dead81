import bb.cascades {{project.cascades.version}}

NavigationPane {
    id: navigationPane
    Page {
        content: Container {
        }
    }
}
