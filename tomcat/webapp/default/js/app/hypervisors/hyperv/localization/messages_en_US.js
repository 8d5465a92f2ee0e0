Ext.apply(Lang, {
});
